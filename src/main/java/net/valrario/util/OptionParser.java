package net.valrario.util;

import java.util.Vector;

/**
 * Parses command-line arguments against a list of registered Options.
 * Each option's action runs as soon as the option and its arguments are read.
 */
public class OptionParser {

  private ResourceSource res;
  private Vector options=new Vector();

  public OptionParser(ResourceSource res) {
    this.res=res;
  }

  public void addOption(Option opt) {
    options.addElement(opt);
  }

  /** The names of the registered options, in the order they were added. */
  public String[] getOptionNames() {
    String[] names=new String[options.size()];
    for (int i=0; i<names.length; i++)
      names[i]=((Option)options.elementAt(i)).getName();
    return names;
  }

  /**
   * Run the action of each option in args, in order.
   * @throws UserException for an unregistered option or missing option arguments.
   */
  public void parseOptions(String[] args) {
    int i=0;
    while (i<args.length) {
      Option opt=findOption(args[i]);
      if (opt==null)
        throw new UserException(res.getResourceFormatted("error.UnknownOption",args[i]));
      int n=opt.getArgCount();
      if (i+1+n>args.length) {
        Object[] eArgs={args[i],new Integer(n)};
        throw new UserException(res.getResourceFormatted("error.MissingOptionArgs",eArgs));
      }
      String[] optArgs=new String[n];
      System.arraycopy(args,i+1,optArgs,0,n);
      i+=1+n;
      opt.action(optArgs);
    }
  }

  private Option findOption(String name) {
    for (int i=0; i<options.size(); i++) {
      Option opt=(Option)options.elementAt(i);
      if (opt.getName().equals(name))
        return opt;
    }
    return null;
  }

}
