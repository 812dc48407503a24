/*
 * Compresses each image of a study in place with dcmcjpeg when the action runs, whether by hand or
 * on a list's new studies (DcAction). runAction1 reads the image file names from OBJECTTBL and
 * converts each into a sibling file that then replaces it. It stores each new size and recomputes
 * the study's statistics once at the end. The settings file uses the extension cmp.
 */
package mellevex.actions;

import mellevex.dicom.RegisterDicomFile;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an implementation for compress action: the images of the study are compressed in place
 * to JPEG lossless (dcmtk's dcmcjpeg); their sizes and the study's statistics are updated.
 */
public class DcCompress extends DcAction
{
   public String getExtension()
   {
      return "cmp";
   }

   @Override
   public String getName()
   {
      return "Compress";
   }

   @Override
   public String getFID()
   {
      return "ACMP";
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      List<String> files=new ArrayList<String>();
      try
      {
         // Rows with IROWS of zero or less are left out, so those objects are never converted.
         PreparedStatement ps=IMEnv.getDB().prepareStatement("SELECT FNAME FROM "+IMEnv.getEnv("OBJECTTBL")+" WHERE STYIUID=? AND IROWS>0");
         ps.setString(1,uid);
         ResultSet rs=ps.executeQuery();
         while(rs.next()) files.add(rs.getString(1));
         ps.close();
      }
      catch(SQLException e)
      {
         session.out.print("failed: "+Helper.htmlEncode(e.toString()));
         return;
      }
      if(files.isEmpty())
      {
         session.out.print("no images");
         return;
      }
      int n=0;
      String data=RepositoryHandler.getLocation(RepositoryHandler.DATA,uid);
      try
      {
         for(String f : files)
         {
            File in=new File(data,f), out=new File(data,f+".cmp");
            // The original is replaced only when dcmcjpeg exits with 0 and the rename succeeds;
            // otherwise the .cmp file is deleted and the original stays as it was.
            if(Helper.runCommand(new String[]{"dcmcjpeg",in.getPath(),out.getPath()})==0 && out.renameTo(in))
            {
               PreparedStatement ps=IMEnv.getDB().prepareStatement("UPDATE "+IMEnv.getEnv("OBJECTTBL")+" SET SIZE=? WHERE STYIUID=? AND FNAME=?");
               ps.setLong(1,in.length());
               ps.setString(2,uid);
               ps.setString(3,f);
               ps.executeUpdate();
               ps.close();
               n++;
            }
            else out.delete();
         }
      }
      catch(SQLException e)
      {
         // An SQL error ends the loop early, but converted images still count. With three images,
         // where the second converts but its size update fails, the output is "failed: ...; 1 of 3
         // images compressed".
         session.out.print("failed: "+Helper.htmlEncode(e.toString())+"; ");
      }
      if(n>0) RegisterDicomFile.updateStudyOnObjectTable(uid);
      session.out.print(n+" of "+files.size()+" images compressed");
   }
}
