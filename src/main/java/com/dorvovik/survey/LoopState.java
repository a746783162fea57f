/*
 * Tracks the survey loops that are currently running, outermost first, and turns them into
 * prefixes for answer ids so that each iteration's answers are kept apart. startLoop and
 * endLoopIteration never modify the receiver's list: they return either a new LoopState or the
 * same one, so callers must keep the returned object. Each loop entry holds its iteration index
 * and its limit. It can also hold the answer it pipes from and the ids taken from that answer,
 * which supply the id and label for each iteration. storeObject and fetchObject write and read the
 * entries in the same field order.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Storable;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.net.AnswerPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LoopState implements Storable
{

	/**
	 * One running loop. The folder id and iteration number are fixed once built; initLoop sets the
	 * limit and pipe fields, and nextIteration copies them forward.
	 */
	private class LoopInfo
	{

		/**
		 * Stays 100 when the folder gives no loop count, no while condition and no pipe source.
		 */
		protected int maxIterations = 100;
		protected AnswerPacket pipeFromAnswer = null;
		protected String[] pipeAnswerIds = null;
		private final String folderId;
		private final int iterationNumber;

		public LoopInfo(String folderId, int iteration)
		{
			this.folderId = folderId;
			iterationNumber = iteration;
		}

		/**
		 * Appends "[folder#key]". The key is the piped id at this iteration when there is one,
		 * otherwise the number. For example, folder f1 at iteration 2 with ids {"7","9","12"}
		 * gives "[f1#12]"; without piping it gives "[f1#2]".
		 */
		public void getLoopAnswerId(StringBuffer sb)
		{
			sb.append('[');
			sb.append(folderId);
			sb.append('#');
			if ((pipeAnswerIds != null) && (iterationNumber < pipeAnswerIds.length))
			{
				sb.append(pipeAnswerIds[iterationNumber]);
			}
			else
			{
				sb.append(iterationNumber);
			}
			sb.append(']');
		}

		/**
		 * The while condition is checked when an iteration ends. If it is false, the limit drops
		 * to the current index, so the test below returns null. With a limit of 3, iteration 1
		 * yields iteration 2, and iteration 2 yields null because 3 >= 3.
		 */
		public LoopInfo nextIteration(SurveyInstance survey, CompassSurveyItem folder)
		{
			if ((folder.getLoopWhileCondition() != null) && !survey.evaluateCondition(folder.getLoopWhileCondition()))
			{
				maxIterations = iterationNumber;
			}
			if (iterationNumber + 1 >= maxIterations)
			{
				return null;
			}
			LoopInfo inf = new LoopInfo(folderId, iterationNumber + 1);
			inf.maxIterations = maxIterations;
			inf.pipeFromAnswer = pipeFromAnswer;
			inf.pipeAnswerIds = pipeAnswerIds;
			return inf;
		}

		/**
		 * Later sources override earlier ones: the loop count first, then the while condition,
		 * then piping. A while condition that is false at the start sets the limit to 0, which
		 * startLoop treats as an empty loop.
		 */
		public void initLoop(SurveyInstance survey, CompassSurveyItem folder)
		{
			if (folder.getNumberOfLoops(survey.reactorSection) > 0)
			{
				maxIterations = folder.getNumberOfLoops(survey.reactorSection);
			}
			if (folder.getLoopWhileCondition() != null)
			{
				maxIterations = survey.evaluateCondition(folder.getLoopWhileCondition()) ? 100 : 0;
			}
			if (folder.getPipeFrom(survey) != null)
			{
				String qid = survey.resolveItemReference(folder.getPipeFrom(survey));
				if ((qid != null) && !qid.equals(""))
				{
					SurveyInstance.QuestionInstance qi = survey.getLastQuestionInstance(qid);
					if (qi != null)
					{
						Console.println("question " + qi.itemId + " main answer id=" + qi.mainAnswerId);
						ContentObject cobj = survey.reactorSection.getObject(survey.getInvokeTarget(qid));
						if (cobj instanceof MultiChoiceInput)
						{
							pipeFromAnswer = survey.getAnswer(qi.mainAnswerId);
							if (pipeFromAnswer != null)
							{
								// selected ids of the answer become the loop iterations
								if ((pipeFromAnswer.getType() == 45)
										&& (pipeFromAnswer.answerIds != null))
								{
									// Selected entries are counted first so the id array can be
									// sized exactly; answerSelects is read at the same index as
									// answerIds.
									int answerCount = 0;
									for (int i = 0; i < pipeFromAnswer.answerIds.length; i++)
									{
										if (pipeFromAnswer.answerSelects[i])
										{
											answerCount++;
										}
									}
									pipeAnswerIds = new String[answerCount];
									int p = 0;
									for (int i = 0; i < pipeFromAnswer.answerIds.length; i++)
									{
										if (pipeFromAnswer.answerSelects[i])
										{
											pipeAnswerIds[p++] = String.valueOf(pipeFromAnswer.answerIds[i]);
										}
									}
								}
								// comma-separated id list in the input answer
								else if (pipeFromAnswer.getType() == 9
										&& pipeFromAnswer.inputAnswer != null)
								{
									// For example, "3,5" becomes {"3","5"}, and each id is one
									// iteration.
									pipeAnswerIds = pipeFromAnswer.inputAnswer.split(",");
								}
								else
								{
									// Any other answer shape gives no ids, so the limit becomes 0
									// and the loop is skipped.
									pipeAnswerIds = new String[0];
								}
								// excludeSelects makes sure an id that matches several exclude
								// entries is counted only once, so the new array's length matches
								// the number of ids copied. For example, ids {"1","2","3"} with
								// exclude {"2","2"} give numExcluded 1 and the result {"1","3"}.
								String[] excludedIds = folder.getPipeExclude();
								boolean[] excludeSelects = new boolean[pipeAnswerIds.length];
								int numExcluded = 0;
								for (int i = 0; i < pipeAnswerIds.length; i++)
								{
									for (int j = 0; j < excludedIds.length; j++)
									{
										if (pipeAnswerIds[i].equals(excludedIds[j]))
										{
											if (!excludeSelects[i])
											{
												excludeSelects[i] = true;
												numExcluded++;
											}
										}
									}
								}
								String[] newPipeIds = new String[pipeAnswerIds.length - numExcluded];
								int n = 0;
								for (int i = 0; i < pipeAnswerIds.length; i++)
								{
									if (!excludeSelects[i])
									{
										newPipeIds[n++] = pipeAnswerIds[i];
									}
								}
								pipeAnswerIds = newPipeIds;
								// The iteration index is used directly as a position in this
								// array, so the limit equals the number of remaining ids.
								maxIterations = pipeAnswerIds.length;
							}
						}
						else
						{
							Console.println("Piping from question " + qid + " not supported, invalid type");
						}
					}
					else
					{
						Console.println("Piping from question " + qid + " failed, questioninstance not found");
					}
				}
				else
				{
					Console.println("Piping from question " + survey.getSurveyObject().xmlElement.getAttribute("pipe_from") + " failed, no question with that id or alias");
				}
			}
			Console.println("Loop max iterations = " + maxIterations);
		}

		/**
		 * Returns the piped id for this iteration. An index past the end of the list returns the
		 * marker text instead of throwing.
		 */
		public String getLoopAnswer(MultiChoiceInput mci)
		{
			if (iterationNumber >= pipeAnswerIds.length)
			{
				return "LOOP INDEX OUT OF BOUNDS";
			}
			return pipeAnswerIds[iterationNumber];
		}

		/**
		 * Looks up the label that mci holds for the same piped id, with the same out-of-range
		 * marker.
		 */
		public String getPipeText(MultiChoiceInput mci)
		{
			if (iterationNumber >= pipeAnswerIds.length)
			{
				return "LOOP INDEX OUT OF BOUNDS";
			}
			return mci.getLabelForItemWithId(pipeAnswerIds[iterationNumber]);
		}
	}

	/**
	 * Ordered outermost to innermost; startLoop adds new loops at the end.
	 */
	private ArrayList<LoopInfo> loopInfos = new ArrayList<LoopInfo>();

	/**
	 * Starting a folder that is already in the list returns this state unchanged. A loop_start
	 * value beginning with '$' is resolved as a variable first. If the start index is already at
	 * or past the limit, this state is also returned unchanged.
	 */
	public LoopState startLoop(SurveyInstance survey, CompassSurveyItem folder)
	{
		LoopState newState = this;
		for (LoopInfo inf : loopInfos)
		{
			if (inf.folderId.equals(folder.itemId))
			{
				Console.println("Loop error: cannot start loop as it is already running");
				return newState;
			}
		}
		int startIteration = 0;
		String loopStartStr = folder.getLoopStart();
		if ((loopStartStr != null) && (loopStartStr.length() != 0))
		{
			if (loopStartStr.charAt(0) == '$')
			{
				loopStartStr = survey.reactorSection.getVariableReplacement(loopStartStr);
			}
			try
			{
				// A value that cannot be parsed prints the trace and leaves the start index at 0.
				startIteration = Integer.parseInt(loopStartStr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		LoopInfo newLoop = new LoopInfo(folder.itemId, startIteration);
		newLoop.initLoop(survey, folder);
		if (newLoop.iterationNumber >= newLoop.maxIterations)
		{
			Console.println("Empty loop, skipping");
		}
		else
		{
			// Copying before appending leaves the earlier state's list untouched.
			newState = new LoopState();
			newState.loopInfos.addAll(loopInfos);
			newState.loopInfos.add(newLoop);
		}
		return newState;
	}

	/**
	 * Entries before the matching folder are kept. The matching entry is replaced by its next
	 * iteration, or dropped when it is finished or endWholeLoop is set. Entries after it are inner
	 * loops and are dropped. If the folder is not running, the new state keeps every entry.
	 */
	public LoopState endLoopIteration(SurveyInstance survey, CompassSurveyItem folder, boolean endWholeLoop)
	{
		LoopState newState = new LoopState();
		for (LoopInfo loop : loopInfos)
		{
			if (!loop.folderId.equals(folder.itemId))
			{
				newState.loopInfos.add(loop);
				continue;
			}
			// matching loop: advance it unless the whole loop ends; loops after it are dropped
			if (!endWholeLoop)
			{
				LoopInfo nextIteration = loop.nextIteration(survey, folder);
				if (nextIteration != null)
				{
					newState.loopInfos.add(nextIteration);
				}
			}
			break;
		}
		return newState;
	}

	public LoopState endLoopIteration(SurveyInstance survey, CompassSurveyItem folder)
	{
		return endLoopIteration(survey, folder, false);
	}

	public boolean loopExists(CompassSurveyItem folder)
	{
		return loopExists(folder.itemId);
	}

	public boolean loopExists(String loopId)
	{
		for (LoopInfo loop : loopInfos)
		{
			if (loop.folderId.equals(loopId))
			{
				return true;
			}
		}
		return false;
	}

	public int getLoopCount(String loopId)
	{
		for (LoopInfo loop : loopInfos)
		{
			if (loop.folderId.equals(loopId))
			{
				return loop.iterationNumber;
			}
		}
		// Returns -1 when that loop is not running; otherwise the current zero-based iteration.
		return -1;
	}

	public String getInnermostLoopId()
	{
		return loopInfos.size() > 0 ? loopInfos.get(loopInfos.size() - 1).folderId : null;
	}

	/**
	 * Example: outer loop f1 at iteration 0 and inner loop f2 piping id "12" give
	 * "[f1#0].[f2#12].q5" for q5. With no loops, the id is returned unchanged.
	 */
	public String getPrefixedAnswerId(String itemId)
	{
		if (loopInfos.size() == 0)
		{
			return itemId;
		}
		StringBuffer sb = new StringBuffer();
		for (LoopInfo loop : loopInfos)
		{
			loop.getLoopAnswerId(sb);
			sb.append('.');
		}
		sb.append(itemId);
		return sb.toString();
	}

	/**
	 * Returns the outermost loop whose pipe answer id equals sourceQid or ends with "." plus
	 * sourceQid. This lets a prefixed id such as "[f1#0].q3" match "q3"; loops that do not pipe
	 * are skipped.
	 */
	public LoopInfo getLoopInfo(String sourceQid)
	{
		for (LoopInfo info : loopInfos)
		{
			if (info.pipeFromAnswer == null)
			{
				continue;
			}
			String ansId = info.pipeFromAnswer.answerId;
			if (ansId.equals(sourceQid))
			{
				return info;
			}
			else if (ansId.endsWith("." + sourceQid))
			{
				return info;
			}
		}
		return null;
	}

	public String getLoopAnswer(String sourceQid, MultiChoiceInput mci)
	{
		LoopInfo loop = getLoopInfo(sourceQid);
		return loop != null ? loop.getLoopAnswer(mci) : null;
	}

	public String getPipeText(String sourceQid, MultiChoiceInput mci)
	{
		Console.println("LoopState.getPipeText() called, source_qid=" + sourceQid);
		LoopInfo loop = getLoopInfo(sourceQid);
		return loop != null ? loop.getPipeText(mci) : null;
	}

	@Override
	public void storeObject(DataOutputStream out) throws IOException
	{
		// Each entry is written as folder id, iteration, limit, a flag with the packet, and a flag
		// with a count followed by the ids; fetchObject reads them back in exactly this order.
		out.writeInt(loopInfos.size());
		for (LoopInfo li : loopInfos)
		{
			out.writeUTF(li.folderId);
			out.writeInt(li.iterationNumber);
			out.writeInt(li.maxIterations);
			out.writeBoolean(li.pipeFromAnswer != null);
			if (li.pipeFromAnswer != null)
			{
				li.pipeFromAnswer.writePacket(out);
			}
			out.writeBoolean(li.pipeAnswerIds != null);
			if (li.pipeAnswerIds != null)
			{
				out.writeInt(li.pipeAnswerIds.length);
				for (String s : li.pipeAnswerIds)
				{
					out.writeUTF(s);
				}
			}
		}
	}

	@Override
	public void fetchObject(DataInputStream in) throws IOException
	{
		// Restored entries are appended to whatever the list already holds.
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String folderId = in.readUTF();
			int iterationNumber = in.readInt();
			int maxIterations = in.readInt();
			AnswerPacket pipeFromAnswer = null;
			if (in.readBoolean())
			{
				pipeFromAnswer = (AnswerPacket) AnswerPacket.readParsePacket(in);
			}
			String[] pipeAnswerIds = null;
			if (in.readBoolean())
			{
				int ss = in.readInt();
				pipeAnswerIds = new String[ss];
				for (int ii = 0; ii < ss; ii++)
				{
					pipeAnswerIds[ii] = in.readUTF();
				}
			}
			LoopInfo li = new LoopInfo(folderId, iterationNumber);
			li.maxIterations = maxIterations;
			li.pipeAnswerIds = pipeAnswerIds;
			li.pipeFromAnswer = pipeFromAnswer;
			loopInfos.add(li);
		}
	}
}
