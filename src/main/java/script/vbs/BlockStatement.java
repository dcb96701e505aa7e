/*
 * Runs a list of statements in order, checking the environment's stack and debugger between steps.
 * Before each statement it stops if the stack is paused or finished, records the line number,
 * honours breakpoints by polling the debugger until the break clears, logs, and binds the
 * statement. Errors are recorded in the environment and rethrown only while the stack is running.
 * A non-breakable block may claim the debugger as its current block, and it releases that claim on
 * every exit path.
 */
package script.vbs;

import java.util.Vector;

import app.core.DebugListener;
import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.error.ScriptLogger;
import errors.CodedException;
import app.util.StringUtils;

public class BlockStatement extends ValueHolder
{
	/**
	 * Statements in run order; addStatement skips nulls, and bind casts each element to
	 * ValueHolder.
	 */
	public Vector execute = new Vector();
    /**
     * When false, bind never asks the environment for a debugger, so breakpoint checks and break
     * waits are skipped.
     */
    public boolean debugEnabled = true;
    /**
     * When false, entry uses the debugger's break propagation flag instead of comparing the
     * debugger's current block with this one.
     */
    public boolean breakable = true;

    public static String nameOf(ValueHolder instruction)
    {
        return (instruction == null) ? null : instruction.getLabel();
    }

    public BlockStatement(int line)
    {
        super(line);
    }

    @Override
    public void bind(ScriptEnvironment env)
    {
        String blockName = ((ScriptBlock) env.getStack().getCurrentLocation()).getScriptName();
        DebugListener dbgListener = debugEnabled ? env.getDebugger() : null;

        boolean dbgBusy;
        boolean blockBelongsToDebugger = false;

        if (dbgListener != null)
        {
            Object currentBlock = dbgListener.getCurrentBlock();
            // A breakable block counts as busy when the debugger has no current block or already
            // holds this one.
            if (breakable)
                dbgBusy = (currentBlock != null) ? ((BlockStatement) currentBlock).equals(this) : true;
            else
            {
                dbgBusy = dbgListener.getPropagateBreak();
                // Claim the debugger for this block when no other block holds it
                if (!dbgBusy && currentBlock == null)
                {
                    dbgListener.setCurrentBlock(this);
                    blockBelongsToDebugger = true;
                }
            }

            if (dbgBusy)
                dbgListener.InstructionCompleted();
        }

        for (int index = 0; index < execute.size(); index++)
        {
            ValueHolder instruction = (ValueHolder) execute.elementAt(index);

            // A paused stack ends this block early; stepInto is called only when the paused
            // location is this block.
            if (env.getStack().isPaused())
            {
                if (env.getStack().getCurrentLocation().equals(this))
                    env.getStack().stepInto();
                if (blockBelongsToDebugger && dbgListener != null)
                    dbgListener.setCurrentBlock(null);
                return;
            }

            // On a finished stack, pushFrame is called only if this block is the registered caller
            // location.
            if (env.getStack().isFinished())
            {
                if (this.equals(env.getStack().getCallerLocation()))
                    env.getStack().pushFrame();
                if (blockBelongsToDebugger && dbgListener != null)
                    dbgListener.setCurrentBlock(null);
                return;
            }

            env.setLineNumber(instruction.getIndex());

            // The debugger is fetched again for each statement, since it may have been attached or
            // removed meanwhile.
            dbgListener = debugEnabled ? env.getDebugger() : null;
            if (dbgListener != null)
            {
                // Breakpoints are checked only for a named block and only when no break is already
                // pending.
                if (!dbgListener.getBreakPending() && !StringUtils.isEmpty(blockName)
                        && dbgListener.CheckBreakpoint(blockName, env.getCurrentLine()))
                  dbgListener.Break(dbgListener.getPropagateBreak());
                dbgBusy = dbgListener.getBreakPending();
                if (dbgBusy)
                {
                    dbgListener.InstructionReady();

                    // Polls every 100 ms until the break clears, the thread is interrupted or the
                    // debugger goes away.
                    while (dbgListener.getBreakPending())
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException ie)
                        {
                            break;
                        }
                        dbgListener = debugEnabled ? env.getDebugger() : null;
                        if (dbgListener == null)
                            break;
                    }
                }
            }
            else
                dbgBusy = false;

            ScriptLogger.logExecutingLine(blockName, nameOf(instruction), index);

            try
            {
                instruction.bind(env);

                if (dbgListener != null && dbgBusy)
                    dbgListener.InstructionCompleted();

            }
            catch (SourceParseException spe)
            {
                // The error's line value and message go to env.setVariable; when the stack is not
                // running the error is swallowed and the next statement runs.
                env.setVariable(spe.getLine(), spe.getMessage());

                if (env.getStack().isRunning())
                {
                    if (blockBelongsToDebugger && dbgListener != null)
                        dbgListener.setCurrentBlock(null);
                    throw spe;
                }
            }
            catch (Exception e)
            {
                // An exception without a message prints its stack trace and gets a fixed text; the
                // code comes from CodedException, otherwise -1.
                String msgText = e.getMessage();
                if (msgText == null)
                {
                    e.printStackTrace();
                    msgText = "Error, check stack trace for details";
                }

                env.setVariable(e instanceof CodedException
                  ? ((CodedException) e).getErrorCode() : -1, msgText);

                if (env.getStack().isRunning())
                {
                    if (blockBelongsToDebugger && dbgListener != null)
                        dbgListener.setCurrentBlock(null);
                    throw e;
                }
            }
        }

        // Release the debugger claim made on entry, then reset the line number to -1.
        if (blockBelongsToDebugger && dbgListener != null)
            dbgListener.setCurrentBlock(null);

        env.setLineNumber(-1);
    }

    public void addStatement(ValueHolder statement)
    {
        if (statement != null)
            execute.addElement(statement);
    }

    public void setEnabled(boolean value)
    {
        debugEnabled = value;
    }

    public void setBreakable(boolean value)
    {
        breakable = value;
    }
}
