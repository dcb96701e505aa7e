/*
 * Collects script text line by line and parses it into script blocks through a parser wired to the
 * same line buffer. Text must be appended before build or findBlock; each of these clears the
 * parser's pending state, parses the whole buffer and tags any result with this source.
 */
package script.vbs;

import app.core.ContentSource;

public final class ScriptSource
{
	public final ContentSource host;
	public final String sourceName;
	public final SourceLines buffer;
	public final VbsParser parser;

	public ScriptSource(String fileName, ContentSource sourceContainer)
	{
	  host = sourceContainer;
	  sourceName = fileName;
	  buffer = new SourceLines();
	  parser = new VbsParser(this);
	  parser.setReader(buffer);
	}

	public void appendText(String text)
	{
	  buffer.addLines(text);
	}

	public String getLine(int index)
	{
	  return buffer.getLine(index);
	}

	public ScriptBlock build()
	{
	  parser.clearPending();

	  // Lines run from 0 to count - 1; an empty buffer passes -1 as the end.
	  ScriptBlock built = parser.parseProgram(sourceName, 0, buffer.getLineCount() - 1);
	  if (built != null)
	    built.setToken(this);
	  return built;
	}

	public ScriptBlock findBlock(String blockName)
	{
	  parser.clearPending();

	  ScriptBlock node = parser.parseBlock(sourceName, 0, buffer.getLineCount() - 1, blockName);
	  if (node != null)
	    node.setToken(this);
	  return node;
	}

	public SourceLines getBuffer()
	{
	  return buffer;
	}

	public ContentSource getHost()
	{
	  return host;
	}

	public String getSourceName()
	{
	  return sourceName;
	}
}
