/*
 * Named script block whose body is a non-breakable InternalBlock and whose bind is wrapped by
 * entry and exit log messages. Logging happens only when a script file name is set, and the
 * messages include the unit name, the file and the current thread name when it has one.
 */
package script.vbs;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.Vector;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;
import app.util.StringUtils;

public abstract class ScriptUnit extends ScriptBlock
{
  public String unitName;
  public String scriptFile;

  public ScriptUnit(String blockName, int line)
  {
    super(blockName, line);

    unitName = blockName;

    // Create Inner Body
    body = new InternalBlock(line);
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    // If super.bind throws, the exit message is not logged.
    logEntry();

    super.bind(env);

    logExit();
  }

  public final void logEntry()
  {
    if (StringUtils.isEmpty(scriptFile))
      return;

    StringBuilder message = new StringBuilder("Entering: ").append(getUnitName());
    message.append(". Script file: ").append(getScriptFile());

    String threadName = Thread.currentThread().getName();
    if (!TextUtils.isEmpty(threadName))
      message.append(". Thread name: ").append(threadName);

    Utils.logMessage("AppScript", message);
  }

  public final void logExit()
  {
    if (StringUtils.isEmpty(scriptFile))
      return;

    StringBuilder message = new StringBuilder("Exiting: ").append(getUnitName());
    message.append(". Script file: ").append(getScriptFile());

    String threadName = Thread.currentThread().getName();
    if (!TextUtils.isEmpty(threadName))
      message.append(". Thread name: ").append(threadName);

    Utils.logMessage("AppScript", message);
  }

  /**
   * Replaces the inherited subNodes contents with the given statements in order, each cast to
   * ValueHolder.
   */
  public void setStatements(Vector statements)
  {
    subNodes.removeAllElements();

    for (int count = 0; count < statements.size(); count++)
    {
      ValueHolder st = (ValueHolder) statements.elementAt(count);
      subNodes.addElement(st);
    }
  }

  public BlockStatement getBlock()
  {
    return body;
  }

  public String getScriptFile()
  {
    return scriptFile;
  }

  public String getUnitName()
  {
    return unitName;
  }

  public void setScriptFile(String fileName)
  {
    scriptFile = fileName;
  }

  /**
   * Changes only unitName, which the log messages use; the name given to the superclass
   * constructor is left as it was.
   */
  public void setName(String name)
  {
    unitName = name;
  }
}
