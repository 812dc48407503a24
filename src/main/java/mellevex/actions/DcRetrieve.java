/*
 * A retrieve action with FID "ARET": for one study UID it retrieves using the prior result chosen
 * for auto retrieve, then prints "succeeded" or "failed" to the session.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;

import java.io.IOException;

/**
 * This is an implementation for retrieve action
 */
public class DcRetrieve extends DcAction
{
   public String getExtension()
   {
      return "ret";
   }

   @Override
   public String getName()
   {
      return "Retrieve";
   }

   @Override
   public String getFID()
   {
      return "ARET";
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      session.out.println(PriorToolbox.doRetrieve(session,uid,
         PriorToolbox.getPriorResultForAutoRetrieve(session,uid))?"succeeded":"failed");
   }
}
