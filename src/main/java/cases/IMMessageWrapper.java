/*
 * Keeps one admin message per repository in step with a state value given as two arguments: the
 * repository and the state. The states fall into two groups: FULL, WARN, REMIND and NONE, and
 * MISSING, INCOMPLETE and COMPLETE. Setting a state deletes the messages for the other states of
 * its group. COMPLETE and NONE then stop. FULL and MISSING always rebuild their message. Other
 * states create a message if none exists, or else clear stale acknowledgements so users are shown
 * it again. Messages are keyed "<state>_<repository>".
 */
package cases;

import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.IMScript;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class IMMessageWrapper extends IMScript
{
   
   public final static String MISSING="MISSING";
   public final static String INCOMPLETE="INCOMPLETE";
   public final static String COMPLETE="COMPLETE";
   public final static String FULL="FULL";
   public final static String WARN="WARN";
   public final static String REMIND="REMIND";
   public final static String NONE="NONE";

   /**
    * States in one set exclude each other for a repository; a state found in no set deletes
    * nothing but still gets a message below.
    */
   private static final Set<Set<String>> STAT_GROUPS=new HashSet<>();
   private static final Set<String> NO_MESSAGE_STATS;
   static
   {
      Set<String> messageGroup = new HashSet<>();
      messageGroup.add(FULL);
      messageGroup.add(WARN);
      messageGroup.add(REMIND);
      messageGroup.add(NONE);
      STAT_GROUPS.add(messageGroup);
      Set<String> statusGroup = new HashSet<>();
      statusGroup.add(MISSING);
      statusGroup.add(INCOMPLETE);
      statusGroup.add(COMPLETE);
      STAT_GROUPS.add(statusGroup);
      NO_MESSAGE_STATS=new HashSet<>();
      NO_MESSAGE_STATS.add(COMPLETE);
      NO_MESSAGE_STATS.add(NONE);
   }


   protected boolean parseArguments(String [] args, Properties props)
   {
      // Exactly two arguments are needed, repository first and state second; any other count fails
      // parsing.
      if (args.length != 2) return false;
      props.setProperty("repository", args[0]);
      props.setProperty("stat", args[1]);
      return true;
   }

   protected int runCommand(Properties props, int iterationNr)
   {
      Helper.DEBUG("IMMessageWrapper", "called with " + Helper.props2String(props));
      String repository = props.getProperty("repository");
      String stat = props.getProperty("stat");

      // Example: state WARN on repository "r1" deletes FULL_r1, REMIND_r1 and NONE_r1 but leaves
      // MISSING_r1 alone; the break stops after the first set holding the state.
      for (Set<String> group : STAT_GROUPS)
      {
         if (!group.contains(stat)) continue;
         for (String other : group)
         {
            if (other.equals(stat)) continue;
            IMMessage.delete(other + "_" + repository);
         }
         break;
      }

      // No message is kept for the COMPLETE and NONE states.
      if (NO_MESSAGE_STATS.contains(stat)) return 0;

      String key = stat + "_" + repository;
      // Deleting first makes the exists check below fail, so FULL and MISSING get a new message
      // with fresh acknowledgements on every call.
      if (FULL.equals(stat))
      {
         IMMessage.delete(key);
      }
      if (MISSING.equals(stat))
      {
         IMMessage.delete(key);
      }

      if (!IMMessage.exists(key))
      {
         // Create a new message when none exists already.
         IMMessage msg = new IMMessage();
         msg.setCreator("RepositoryHandler");
         msg.setContent(
            new String[]{"<center>Warning<br>The repository \"" + repository + "\" is in the \"" + stat + "\" state.</center>"});
         msg.setGroups(new String[]{"Admin", "Support", "support"});
         msg.setLifetime(525600L);
         msg.save(key);
         return 0;
      }

      // When a message already exists, clear the acknowledgements of users
      // notified longer ago than the repeat interval, so they see it again.
      long addTime = IMMessage.TIMEUNITMULTIPLIERS[2]; // interval in minutes
      // The base interval is scaled by 7 for WARN, by 4 for REMIND and left as is for other
      // states.
      if (WARN.equals(stat))
         addTime *= 7;
      if (REMIND.equals(stat))
         addTime *= 4;
      // Minutes are turned into milliseconds; e.g. with WARN and a base of b minutes the cutoff is
      // now minus 7*b*60000 ms.
      long fromTime = System.currentTimeMillis() - addTime * 60 * 1000;
      IMMessage msg = new IMMessage(key);
      for (String user : msg.getNotifiedUsers())
      {
         Long ackTime = msg.whenNotified(user);
         // A user with no notification time is always cleared; one notified at or after the cutoff
         // keeps the acknowledgement.
         if (ackTime != null && ackTime >= fromTime) continue;
         msg.clearAcknowledge(user);
      }
      // Saving is needed to persist the cleared acknowledgements.
      msg.save();
      return 0;
   }
}
