/*
 * Result object for a machine-learning classification event: parallel script arrays of class
 * names, scores and indexes plus timing figures, with getScore looking up one class's score by
 * name.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;

import app.util.StringUtils;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public class EventOnMachineLearningResults extends EventParamObject
{
	@ScriptAllowed
	public NativeArray classNames;

	@ScriptAllowed
	public NativeArray scores;

	@ScriptAllowed
	public NativeArray indexes;

	@ScriptAllowed
	public long prepareDuration;

	@ScriptAllowed
	public long classifyDuration;

	@ScriptAllowed
	public long totalDuration;

	/**
	 * Linear search in which the first equal name wins. For example, names [cat, dog] and scores
	 * [0.2, 0.8] make getScore("dog") return 0.8; a missing, empty or unmatched name gives 0.
	 */
	@ScriptAllowed
	public float getScore(Object... args)
	{
		if(args == null || args.length == 0)
			return 0.0f;

		String strClassName = StringUtils.safeToString(args[0], null);

		if(TextUtils.isEmpty(strClassName))
			return 0.0f;

		long size = classNames.getLength();

		for(int i=0; i<size; i++)
			if(classNames.get(i).equals(strClassName))
				return (float) scores.get(i);

		return 0.0f;

	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMachineLearningResults event object.\n" +
				"Prepare duration: " + prepareDuration + "\n" +
				"Classify duration: " + classifyDuration + "\n" +
				"Total duration: " + totalDuration +
				super.toString();
	}

	/**
	 * App, item and target are null, so the base Invoke returns null for unknown names instead of
	 * throwing.
	 */
	protected EventOnMachineLearningResults()
	{
		super(null, null, null);
	}

}
