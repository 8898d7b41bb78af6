/*
 * Keeps ItemTitleRegexp's state and parsing and changes only the expression id, giving the
 * executor a distinct class to dispatch on.
 */
package com.velvevo.wsp.src.search.exp;

import java.util.regex.Pattern;

public class ItemCodeOrTitle extends ItemTitleRegexp {

  public static String ID = "ItemCodeOrTitle";

  public ItemCodeOrTitle() {
    super();
  }

  public ItemCodeOrTitle(Pattern pRegexp) {
    super(pRegexp);
  }

  @Override
  public String getIdExp() {
    return ID;
  }

}
