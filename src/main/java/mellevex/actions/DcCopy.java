/*
 * Copies the regular files of a study's DATA folder into a subfolder named by the study UID. That
 * subfolder sits under a folder set per list: FOLDER, entered through the cFolder input and kept
 * in the cpy settings file.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * This is an implementation for copy action: the files of the study (its DATA folder) are copied
 * into &lt;folder&gt;/&lt;study UID&gt;, the folder (FOLDER) being an existing one on this server.
 */
public class DcCopy extends DcAction
{
   public String getExtension()
   {
      return "cpy";
   }

   @Override
   public String getName()
   {
      return "Copy";
   }

   @Override
   public String getFID()
   {
      return "ACPY";
   }

   public String createParamInput(IMSession session)
   {
      return createTextInput("Copy into folder","cFolder","FOLDER");
   }

   public void processParamInput(Map<String, String []> param,IMSession session)
   {
      processTextInput(param,"cFolder","FOLDER");
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      String folder=m_prop.getProperty("FOLDER","");
      String data=RepositoryHandler.getLocation(RepositoryHandler.DATA,uid);
      // The File::isFile filter skips subfolders; a study without a DATA location gives null and
      // so prints "no files".
      File files[]=data==null?null:new File(data).listFiles(File::isFile);
      if(folder.length()==0 || !new File(folder).isDirectory()) session.out.print("no folder "+Helper.htmlEncode(folder));
      else if(files==null) session.out.print("no files");
      else
      {
         File dest=new File(folder,uid);
         try
         {
            // The result of mkdir is not checked. An existing subfolder is reused and its
            // same-named files are replaced, and an empty DATA folder prints "0 files copied".
            dest.mkdir();
            for(File f : files) Files.copy(f.toPath(),new File(dest,f.getName()).toPath(),StandardCopyOption.REPLACE_EXISTING);
            session.out.print(files.length+" files copied to "+Helper.htmlEncode(dest.getPath()));
         }
         catch(IOException e)
         {
            session.out.print("failed: "+Helper.htmlEncode(e.toString()));
         }
      }
   }
}
