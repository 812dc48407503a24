package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;

/**
 * The parameters of the relevant priors table: those of the request (none when it is null), with
 * fields given as "A,B" split.
 */
public class RelevantTableParams extends TableParams {

  public RelevantTableParams(IMRequest req) {
    // A null request is replaced by an empty one, so no parameter is set.
    super(req == null ? new IMRequest() : req);
    if (m_fields != null) m_fields = decomposeFields(m_fields);
  }
}
