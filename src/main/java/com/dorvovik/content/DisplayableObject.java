/*
 * Holds what visible content objects share: a title, a style string, a default command id, and
 * commands kept as two parallel arrays in which index i of commandIds names the command whose
 * target sits at index i of commandTargets. The stream constructor starts with empty arrays, so
 * subclasses call readCommands at their own point in the stream. Adding and removing commands
 * replace both arrays with new ones of equal length instead of changing them in place.
 */
package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

public abstract class DisplayableObject extends ContentObject
{
  public static final String TARGET_MACRO_ABORT = "abort";
  public static final String TARGET_MACRO_RMS_LOAD = "__rmsload";
  public static final String TARGET_MACRO_RMS_SAVE = "__rmssave";
  public static final String TARGET_MACRO_LOAD = "load";
  public static final String TARGET_MACRO_CUSTOMLOAD = "customload";
  public static final String TARGET_MACRO_UNLOAD = "unload";
  public static final String TARGET_MACRO_CLOSE_CURRENT_ALERT_DIALOG = "closecurrentalertdialog";
  public static final String TARGET_MACRO_SET_INITIAL = "__setinitial";
  public static final String TARGET_MACRO_ITEM_TARGET = "__itemtarget";
  public static final String TARGET_MACRO_ENABLE = "__enable";
  public static final String TARGET_MACRO_DISABLE = "__disable";
  public String objectTitle = "";
  public String titlePrefix = "";
  private String objectStyle = null;
  public String defaultCommand = "";
  public String[] commandIds;
  public String[] commandTargets;

  /**
   * Takes style, default command and every command entry from co, copying the entries element by
   * element into arrays of the same size.
   */
  public DisplayableObject(DisplayableObject co)
  {
    super(co);
    this.objectStyle = co.objectStyle;
    this.defaultCommand = co.defaultCommand;
    int cmd_count = co.commandIds.length;
    commandIds = ReactorController.createStringArray(cmd_count);
    commandTargets = ReactorController.createStringArray(cmd_count);
    System.arraycopy(co.commandIds, 0, commandIds, 0, cmd_count);
    System.arraycopy(co.commandTargets, 0, commandTargets, 0, cmd_count);
  }

  public DisplayableObject(DataInputWrapper in)
  {
    super(in);
    commandIds = ReactorController.EMPTY_STRING_ARRAY;
    commandTargets = ReactorController.EMPTY_STRING_ARRAY;
  }

  public DisplayableObject(String id)
  {
    super(id);
    commandIds = ReactorController.EMPTY_STRING_ARRAY;
    commandTargets = ReactorController.EMPTY_STRING_ARRAY;
  }

  /**
   * Reads a short count followed by that many id and target strings, interleaved id first,
   * replacing any commands held so far.
   */
  public void readCommands(DataInputWrapper in)
  {
    commandIds = ReactorController.createStringArray(in.readShort());
    commandTargets = ReactorController.createStringArray(commandIds.length);
    for (int i = 0; i < commandIds.length; i++)
    {
      commandIds[i] = in.readUTF();
      commandTargets[i] = in.readUTF();
    }
  }

  public int getCommandCount()
  {
    return commandIds.length;
  }

  public String getCommandId(int index)
  {
    return commandIds[index];
  }

  public String getCommandTarget(int index)
  {
    return commandTargets[index];
  }

  /**
   * Returns the target of the first command whose id equals command_id, or null when none does;
   * getDefaultTarget relies on this, so an unmatched default command gives null.
   */
  public String getCommandTarget(String command_id)
  {
    for (int i = 0; i < commandIds.length; i++)
    {
      if (commandIds[i].equals(command_id)) return commandTargets[i];
    }
    return null;
  }

  /**
   * Same first-match scan, giving -1 when the id is absent.
   */
  public int getCommandIndex(String command_id)
  {
    for (int i = 0; i < commandIds.length; i++)
    {
      if (commandIds[i].equals(command_id)) return i;
    }
    return -1;
  }

  /**
   * Lets the generic field setter also rebuild the style string when the field is "style".
   */
  public void setField(String field, String value)
  {
    super.setField(field, value);
    if (field.equals("style")) setStyle(value);
  }

  public String getDefaultTarget()
  {
    return getCommandTarget(defaultCommand);
  }

  /**
   * Always leads with "#" plus the object id, so id "x1" with style "big" yields "#x1 big", and a
   * null or empty style yields just "#x1".
   */
  public void setStyle(String style)
  {
    String id_style = "#" + getObjectId();
    if (style == null || style.length() == 0) objectStyle = id_style;
    else objectStyle = id_style + " " + style;
  }

  public String getStyle()
  {
    return objectStyle;
  }

  public String getTitle()
  {
    return objectTitle;
  }

  public void setTitle(String title)
  {
    this.objectTitle = title;
  }

  /**
   * Appends at the end by building both arrays one entry longer.
   */
  public void addCommand(String cmd_id, String cmd_target)
  {
    String[] cmd_ids = new String[commandIds.length + 1];
    String[] cmd_targets = new String[commandTargets.length + 1];
    System.arraycopy(commandIds, 0, cmd_ids, 0, commandIds.length);
    System.arraycopy(commandTargets, 0, cmd_targets, 0, commandTargets.length);
    cmd_ids[commandIds.length] = cmd_id;
    cmd_targets[commandTargets.length] = cmd_target;
    this.commandIds = cmd_ids;
    this.commandTargets = cmd_targets;
  }

  /**
   * Inserts before the entry at index, shifting later entries right; index may equal the count to
   * append, and -1 leaves the commands untouched.
   */
  public void addCommand(String cmd_id, String cmd_target, int index)
  {
    String[] cmd_ids = new String[commandIds.length + 1];
    String[] cmd_targets = new String[commandTargets.length + 1];
    if (index != -1)
    {
      System.arraycopy(commandIds, 0, cmd_ids, 0, index);
      System.arraycopy(commandTargets, 0, cmd_targets, 0, index);
      cmd_ids[index] = cmd_id;
      cmd_targets[index] = cmd_target;
      System.arraycopy(commandIds, index, cmd_ids, index + 1, commandIds.length - index);
      System.arraycopy(commandTargets, index, cmd_targets, index + 1, commandTargets.length - index);
      this.commandIds = cmd_ids;
      this.commandTargets = cmd_targets;
    }
  }

  /**
   * Removes only the first entry with a matching id from both arrays; an unknown id changes
   * nothing.
   */
  public void removeCommand(String cmd_id)
  {
    int index = -1;
    for (int i = 0; i < commandIds.length; i++)
    {
      if (commandIds[i].equals(cmd_id))
      {
        index = i;
        break;
      }
    }
    if (index != -1)
    {
      String[] n;
      n = new String[commandIds.length - 1];
      System.arraycopy(commandIds, 0, n, 0, index);
      System.arraycopy(commandIds, index + 1, n, index, commandIds.length - index - 1);
      this.commandIds = n;
      n = new String[commandTargets.length - 1];
      System.arraycopy(commandTargets, 0, n, 0, index);
      System.arraycopy(commandTargets, index + 1, n, index, commandTargets.length - index - 1);
      this.commandTargets = n;
    }
  }
}
