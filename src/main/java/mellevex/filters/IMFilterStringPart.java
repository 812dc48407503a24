/*
 * Holds one part of a filter string: its text plus a strict flag (cleared by a ~ prefix) and a
 * negated flag (set by !), where strictness is also gated by the parent's global flag.
 * parseFilterStringPart reads one ;-separated part and returns the remaining text, and
 * generateFilterStringPart writes the part back in quoted form. The remaining methods turn a part
 * into an SQL clause, a query clause or a regular expression. Across them, * matches any run of
 * characters and ? a single character, while a backslash quotes the next character.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

//===========================
//= IMFilterString Parts
//===========================

public class IMFilterStringPart
{
 // Translates a filter pattern (* and ? as wildcards) into an SQL LIKE pattern
 public static String pattern2SQL(String instr, boolean anchored)
 {
  StringBuffer sb = new StringBuffer();
  // Set by any unquoted * or ?; it decides at the end whether the pattern is wrapped in %.
  boolean WCInUse = false;
  int len = instr.length();
  for(int i=0; i<len ; i++)
  {        
   char c = instr.charAt(i);
   if (c == '\\')
   {       // so-called quoted char; skip two chars at once:
       if (++i == len) 
       {
           break;                          // quoted '\' at end of string ---> ignore
       }
       char c2 = instr.charAt(i);
       if (    c2 == '%'
            || c2 == '_'
            || c2 == '\''
            || c2 == '\\'
          )
       {
        sb.append("\\" + c2);   // re-insert quoted char with backslash, as
                                // it is needed for our SQL
       }
       else
       {
           sb.append(c2);                  // ordinary char, taken literally
       }
       continue;                           // forget about next char, as we have processed it already
   }
      
   // For example "a*b?" becomes "a%b_".
   if      (c == '*')
   {
       WCInUse = true;
       sb.append("%");
   }
   else if (c == '?')
   {
       WCInUse = true;
       sb.append("_");
   }
   else if (c == '%')
   {
        // SQL special char: backslash it
        sb.append("\\"+c);
   }
   else if (    c == '_'  
                || c == '\'' || c == '\\'
            )
   {
        sb.append("\\" + c);
   }
   else
   {
        sb.append(c);
   }

  }

  // Trace: "abc" unanchored gives "%abc%", a substring match; "ab*" stays "ab%"; anchored "abc"
  // stays "abc".
  if ( WCInUse || anchored )
      return  sb.toString();

  return  "%" + sb.toString() + "%";
 }
 //-----------------------

 
 // Tells whether the pattern uses * or ? as wildcard (backslash-quoted chars are skipped)
 public static boolean patternContainsSQLWildcard(String instr)
 {
  int len = instr.length();
  for(int i=0; i<len; i++)
  {       
   char c = instr.charAt(i);
   if (c == '\\')                 // so-called quoted char; skip two chars at once:
   {
    if (++i == len)
    {
        return false;         // quoted '\' at end of string ---> ignore
    }                                     
    // A quoted * or ? is skipped here, so "a\*b" returns false.
    continue;
   }                     
   else if (c == '*')
   {
    return true;
   }
   else if (c == '?')
   {
    return true;
   }                                   
  }
  return false;
 }
 //-----------------------

 // ----- item specifics -----
 private boolean m_isStrict   = true; // foo vs. ~foo
 private boolean m_isNegated  = false;// !foo
 private String  m_content;           // foo...
 //-----------------------

 private final IMFilterString m_parent;
 
 public IMFilterStringPart(IMFilterString parent) { m_parent = parent; }

 public String getSQLClause(String colid, boolean readingMR)
 {
  
  // For columns holding several values separated by backslashes, a strict part matches either the
  // whole column or one backslash-delimited entry; the column is wrapped in separators and
  // searched for the separator-wrapped content. Negation turns OR into AND and LIKE into NOT LIKE,
  // so neither form may match.
  if ( isStrict(false) && readingMR )
  {
   // ------- the MRs are separated by '\' -----------
   //     MR1\MR2\MR3
   //-------------------------------------------------
   String ret = 
    colid 
    + (m_isNegated ? "!" : "")+"='" 
    + Helper.sqlEncode(m_content, false) 
    + "'";            

   return ret
    + (m_isNegated ? " AND" : " OR")
    + " concat('\\\\', " + colid + ",'\\\\') "
    + (m_isNegated ? "not " : "")
    + "like concat('%\\\\\\\\', '" + Helper.sqlEncode(m_content, true) +"','\\\\\\\\%')"; 
  }
 
  // Effective strictness is passed as anchored, so a loose part without wildcards becomes a
  // %content% substring match.
  String usecont = pattern2SQL( Helper.sqlEncode( Helper.replace(m_content, "\\", "\\\\") ), isStrict(false) );
  String opname  = " LIKE ";
  String negator = " NOT";
  // Strict patterns with no wildcard compare with plain equality, and then negation uses "!="
  // instead of NOT LIKE. The content is tested before pattern2SQL turns * and ? into % and _,
  // and "=" takes the content itself, as it does not unescape LIKE's \_ and \%.
  if (isStrict(false) && ! patternContainsSQLWildcard( Helper.replace(m_content, "\\", "\\\\") ) )
  {
    opname = "=";
    negator = "!";
    usecont = Helper.sqlEncode(m_content);
  }

  // For plain text "abc" on column c: strict and negated gives c!='abc'; loose and negated gives c
  // NOT LIKE '%abc%'.
  return colid + (m_isNegated ? negator : "") + opname + "'" + usecont + "'";
 }
 //-----------------------

 public void setContent(String content)
 {
  if ( content == null )
      content = "";
  // Two passes accept the prefixes in either order (~! or !~); a third prefix stays in the
  // content. Unlike parseFilterStringPart, flags are not reset first.
  for (int i = 0; i < 2; i++) 
  {
   if ( content.startsWith("~") )
   {
    setStrict(false); content = content.substring(1);
   }
   if ( content.startsWith("!") )
   {
    setNegated(true); content = content.substring(1);
   }
  }
  m_content = content;
 }


 public String getContent(boolean forSQL, boolean doEncode)
 {
  // SQL callers get the bare content with no ~ or ! prefix.
  if (forSQL)
  {
      return m_content;
  }

  // With doEncode set, the ~ prefix reflects effective strictness, including the parent's flag;
  // otherwise only this part's own flag.
  return ((isStrict(!doEncode)?"":"~") + ( m_isNegated?"!":"" ) + m_content);
 }
 //-----------------------

 public void setStrict(boolean isStrict)
 {
  m_isStrict  = isStrict;
 }
 //-----------------------

 public void setNegated(boolean isNegated)
 {
  m_isNegated = isNegated;
 }
 //-----------------------

 public boolean isStrict(boolean local) 
 { 
     if (local)
     {
         return  m_isStrict;
     }
     // A part is strict only if both it and its parent are, so a loose parent makes every part
     // loose.
     return   m_isStrict && m_parent.m_isGloballyStrict; 
 }
 
 public boolean isFalse() 
 { 
     // "!*" excludes everything, so the part can never match.
     if ("*".equals(m_content) && m_isNegated)
     {
         return true;
     }
     if ( m_content != null && m_content.length() != 0 )
     {
         return false;
     }
     // Empty content matches nothing only when loose and negated, as in "~!".
     if ( isStrict(false) )
     {
         return false;
     }
     if ( m_isNegated )
     {
         return true;
     }
     return false;    
 }
 //------------------------

 public boolean isRestrictive() 
 { 
     // An unnegated "*" matches everything and restricts nothing.
     if ("*".equals(m_content) && !m_isNegated )
     {
         return false;
     }
     if ( m_content != null && m_content.length() != 0 )
     {
         return true;
     }
     if ( isStrict(false))
     {
         return true;
     }
     if ( m_isNegated )
     {
         return true;
     }
     
     // Only an empty, loose, unnegated part imposes no restriction.
     return false;    
 }
 //------------------------

 public boolean isNegated() 
 { 
     return m_isNegated;
 }
 //------------------------

 public String parseFilterStringPart(String part) throws IMException
 {
  // All state is reset first, so a reused part carries nothing over from earlier parses.
  setStrict(true);
  m_isNegated = false;
  m_content   = null;
  if ( part == null || part.length() == 0 )
      return "";

  // ~ oder !/~ /!~
  for (int i = 0; i < 2; i++) 
  {
   if ( part.startsWith("~") )
   {
    setStrict(false);
    part = part.substring(1);
   }
   if ( part.startsWith("!") )
   {
    m_isNegated = true;
    part = part.substring(1);
   }
  }

  if ( !part.startsWith("\"") ) // non-quoted
  {
   // Unquoted content runs to the first ';'; for example "~abc;def" sets content "abc", clears
   // strict and returns "def". A leading ';' leaves the content null.
   int idx = part.indexOf(";");
   if (idx < 0)
   {
    m_content = part;
    return "";
   }
   else if (idx == 0)
   {
    return part.substring(1);
   }
   else
   {
    m_content = part.substring(0, idx);
    return     part.substring(idx+1);
   }
  }
  else // quoted
  {
   String rest = part.substring(1);
   // Quoted content ends at the first unprotected quote; for example "\"a;b\";c" yields content
   // a;b and returns "c".
   int idx = Helper.findNextUnProtected(rest, '"');
   if (idx < 0)
       throw new IMException(
          "error parsing quoted filter String (no closing quotation mark found): " + rest);

   m_content = Helper.unprotect(rest.substring(0, idx));
   rest = rest.substring(idx + 1);
   // Anything after the closing quote must begin with the ';' delimiter.
   if (rest.length() > 0)
   {
       if ( ! rest.startsWith(";") )
           throw new IMException("error parsing quoted filter String (no proper delimitation found): " + rest);
   }
   return (rest.length() > 0) ? rest.substring(1) : rest;
  }
 }
 //-------------------------

 public String generateFilterStringPart()
 {
  // Uses the part's own strict flag, not the parent's, and always quotes the content so parsing
  // reads it back through the quoted branch.
  boolean isS = isStrict(true);
  String content = Helper.protect( m_content );   

  return ((isS?"":"~") + (m_isNegated?"!":"") + "\"" + content + "\"");
 }
 //-------------------------

 public String getQRClause(String loc, boolean contentRestrictionsAlreadyFoundInProt )
 {
     
  mellevex.util.Helper.DEBUG("IMFilterString.getQRClause", mellevex.util.Helper.throwable2String(new Throwable())); 
  
  String filterValue = m_content;

  // Loose parts, or callers reporting restrictions already found, get * on both sides.
  if ( ! isStrict(false) || contentRestrictionsAlreadyFoundInProt)        
      filterValue = "*"+filterValue+"*";
  // A part whose negation differs from the parent's global negation yields an empty value.
  // Example: loc L with loose content ab and matching negation gives "(L) [*ab*]" plus a newline.
  if (   isNegated() != m_parent.m_isGloballyNegated )
      filterValue = "";

  mellevex.util.Helper.DEBUG("IMFilterStringPart.getQRClause", "returning (" + loc + ") [" +filterValue + "]\n");
  return "(" + loc + ") [" +filterValue + "]\n";
 }
  //-------------------------

 public String singleFilter2Regexp(int levels)
 {
  // Each level adds a run of characters other than ^ plus a separator, skipping that many leading
  // segments.
  StringBuffer res = new StringBuffer("^");
  for(int i=0 ; i < levels ; i++)
      res.append("[^^]*\\\\^");      
  String instr = "";
  boolean WCInUse = false;
  for(int i=0; i<m_content.length(); i++)
  {
   char c = m_content.charAt(i);
   if ( c == '*')
   {
       instr = instr+"[^^]*";
       WCInUse = true;
   }
   else if ( c == '?')
   {
       WCInUse = true;
       instr = instr+"[^^]";
   }
   else
   {
        instr = instr + IMTypePN.rlikeEncode(""+c);
   }
  }

  // Loose content without wildcards may sit anywhere within its segment.
  if ( ! (isStrict(false) || WCInUse) )
  {
   res.append("[^^]*"+instr+"[^^]*");    
  }
  else
  {
   res.append(instr);
  }
  // Any further segments may follow the matched one.
  res.append("(\\\\^.*)*$");     
  // Adjacent [^^]* runs are merged, so content a**b gives a[^^]*b, and loose empty content gives a
  // single [^^]*.
  return "'" + Helper.replace(res.toString(), "[^^]*[^^]*", "[^^]*") + "'";
 }
}


//===========================
//= IMFilterString Parts END
//===========================
