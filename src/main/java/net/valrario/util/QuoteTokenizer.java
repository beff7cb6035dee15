package net.valrario.util;

/**
 * Splits a line into tokens. Whitespace separates tokens and is dropped.
 * Each of "," "{" "}" is a token of its own. A token in double or single
 * quotes is returned without its quotes; inside it a backslash takes the
 * next char as it is, except that \n and \r give a newline and a return.
 * Any other run of chars up to whitespace, a comma or a brace is returned
 * as it is.
 */
public class QuoteTokenizer {

  protected String input;
  protected int pos;
  protected boolean quoted;

  public QuoteTokenizer() {}

  /** Start tokenizing line from its beginning. */
  public void setInput(String line) {
    input=line;
    pos=0;
    quoted=false;
  }

  /** The next token, or null at the end of the input. */
  public String nextToken() {
    quoted=false;
    int n=input.length();
    while (pos<n && Character.isWhitespace(input.charAt(pos)))
      pos++;
    if (pos>=n)
      return null;
    char c=input.charAt(pos++);
    if (c==',' || c=='{' || c=='}')
      return String.valueOf(c);
    StringBuffer sb=new StringBuffer();
    if (c=='"' || c=='\'') {
      // An unclosed quote runs to the end of the line.
      quoted=true;
      while (pos<n && input.charAt(pos)!=c) {
        char d=input.charAt(pos++);
        if (d=='\\' && pos<n) {
          d=input.charAt(pos++);
          if (d=='n')
            d='\n';
          else if (d=='r')
            d='\r';
        }
        sb.append(d);
      }
      if (pos<n)
        pos++;
      return sb.toString();
    }
    sb.append(c);
    while (pos<n && ",{}".indexOf(input.charAt(pos))<0 &&
        !Character.isWhitespace(input.charAt(pos)))
      sb.append(input.charAt(pos++));
    return sb.toString();
  }

  /** True if the last token was quoted. */
  public boolean wasQuoted() {
    return quoted;
  }

  /** The index in the line just after the last token. */
  public int getPosition() {
    return pos;
  }

}
