package mellevex.actions;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * This is an implementation for delete action: the study leaves the database and its folders
 * (StudyRemover).
 */
public class DcDelete extends DcAction
{
   public String getExtension()
   {
      return "del";
   }

   @Override
   public String getName()
   {
      return "Delete";
   }

   @Override
   public String getFID()
   {
      return "ADEL";
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      // Every reason StudyRemover gives false is reported with this one message.
      session.out.print(StudyRemover.removeStudy(uid,session,null,false)?"deleted":"not deleted (unknown, locked or failed)");
   }
}
