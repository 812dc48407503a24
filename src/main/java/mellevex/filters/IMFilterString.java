package mellevex.filters;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;

//===========================
//= IMFilterString
//===========================

/**
 * A filter typed for one field: parts separated by ";", each optionally prefixed by
 * "~" (not strict) and/or "!" (negated) and optionally "..."-quoted (see IMFilterStringPart).
 * A value passes when it matches one of the non-negated parts (if any) and none of the
 * negated ones; a globally negated filter passes exactly the other values.
 */
public class IMFilterString
{
 boolean m_isGloballyStrict  = true;  // false: every part is taken as "~"
 boolean m_isGloballyNegated = false; // the whole filter is inverted

 private final List<IMFilterStringPart> m_parts = new ArrayList<IMFilterStringPart>();
 //-----------------------

 /** Parses filter; throws IMException on a badly quoted part. Empty parts are ignored. */
 public IMFilterString(String filter) throws IMException
 {
  // With no parts, the clause methods restrict nothing, or everything when the filter is globally
  // negated.
  String rest = (filter == null) ? "" : filter;
  while (rest.length() > 0)
  {
   IMFilterStringPart part = new IMFilterStringPart(this);
   rest = part.parseFilterStringPart(rest);
   if (part.getContent(true, false) != null)
       m_parts.add(part);
  }
 }
 //-----------------------

 public void setGloballyStrict(boolean isStrict)   { m_isGloballyStrict  = isStrict; }

 public void setGloballyNegated(boolean isNegated) { m_isGloballyNegated = isNegated; }
 //-----------------------

 /**
  * SQL condition on column colid (readingMR: the column holds '\'-separated multiple values),
  * or null when the filter restricts nothing.
  */
 public String getSQLClause(String colid, boolean readingMR)
 {
  return combine(colid, readingMR, -1);
 }

 /**
  * Like getSQLClause, but each part is a REGEXP over the '^'-separated components of colid
  * (a person name), matched after skipping levels components.
  */
 public String getRegexpClause(String colid, int levels)
 {
  return combine(colid, false, levels);
 }

 /**
  * DICOM query line "(loc) [value]\n". One value cannot hold an OR nor a negation, so it is
  * the value of the only part that decides the match, and empty (match all) otherwise.
  */
 public String getQRClause(String loc, boolean contentRestrictionsAlreadyFoundInProt)
 {
  IMFilterStringPart only = null;
  int count = 0;
  for (IMFilterStringPart part : m_parts)
  {
   // Only parts of the same sign as the whole filter can decide a single-value query.
   if (part.isNegated() == m_isGloballyNegated)
   {
    only = part;
    count++;
   }
  }
  // Globally negated, the other parts are ORed with the chosen one, so it must stand alone.
  if (count == 1 && (!m_isGloballyNegated || m_parts.size() == 1))
      return only.getQRClause(loc, contentRestrictionsAlreadyFoundInProt);
  // An empty value in a DICOM query matches every value.
  return "(" + loc + ") []\n";
 }
 //-----------------------

 // OR of the non-negated parts, AND of the negated ones; levels < 0: SQL, else REGEXP.
 private String combine(String colid, boolean readingMR, int levels)
 {
  StringBuffer or  = new StringBuffer();
  StringBuffer and = new StringBuffer();
  int     orCount    = 0;
  boolean matchesAll = false;
  boolean isFalse    = false;
  for (IMFilterStringPart part : m_parts)
  {
   // One always-false part turns the whole condition into 1=0, whatever the others say.
   isFalse |= part.isFalse();
   String clause = "(" + ( levels < 0
       ? part.getSQLClause(colid, readingMR)
       : colid + (part.isNegated() ? " NOT" : "") + " REGEXP " + part.singleFilter2Regexp(levels) ) + ")";
   if (part.isNegated())
       and.append(and.length() > 0 ? " AND " : "").append(clause);
   else if (!part.isRestrictive())
       matchesAll = true;
   else
       or.append(orCount++ > 0 ? " OR " : "").append(clause);
  }

  // E.g. two plain parts and one negated part give "((A) OR (B)) AND (C)".
  String res = (matchesAll || orCount == 0) ? "" : (orCount > 1 ? "(" + or + ")" : or.toString());
  if (and.length() > 0)
      res += (res.length() > 0 ? " AND " : "") + and;
  if (isFalse)
      res = "1=0";
  if (m_isGloballyNegated)
      return res.length() == 0 ? "1=0" : "NOT (" + res + ")";
  return res.length() == 0 ? null : res;
 }
}
