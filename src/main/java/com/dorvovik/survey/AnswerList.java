/*
 * Holds answer packets in list order, identified by the pair of answerSection and answerId.
 * setAnswerPacket replaces a matching packet at its position or appends a new one, and setAnswers
 * merges another list packet by packet through it. The id lookups scan from the end, so when
 * packets in different sections share an id, the one latest in the list wins. storeObject writes a
 * count followed by each packet in local format, and fetchObject reads that layout back and
 * appends to whatever the list already holds.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Storable;
import com.dorvovik.net.AnswerPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Generic container to store answer packets. An answer section is always part of an AnswerPacket.
 */
public class AnswerList implements Storable
{
	ArrayList<AnswerPacket> answerPackets = new ArrayList<AnswerPacket>();
	public AnswerList()
	{
	}
	/**
	 * Both fields of ap1 must be non-null, since equals is called on them.
	 */
	public static boolean isAnswerPacketMatch(AnswerPacket ap1, AnswerPacket ap2)
	{
		if(!ap1.answerSection.equals(ap2.answerSection)) return false;
		if(!ap1.answerId.equals(ap2.answerId)) return false;
		return true;
	}
	/**
	 * Exact id match only; unlike the prefix and suffix lookups, this one does not skip null
	 * packets or null ids.
	 */
	public AnswerPacket getAnswer(String answer_id)
	{
		for(int i=answerPackets.size()-1;i>=0;i--) {
			if(answerPackets.get(i).answerId.equals(answer_id)) return answerPackets.get(i);
		}
		return null;
	}
	public AnswerPacket getAnswerEndingWith(String answer_id)
	{
		for(int i=answerPackets.size()-1;i>=0;i--) {
			AnswerPacket ap = answerPackets.get(i);
			if(ap!=null && ap.answerId!=null && ap.answerId.endsWith(answer_id)) return ap;
		}
		return null;
	}
	public AnswerPacket getAnswerStartsWith(String answer_id)
	{
		for(int i=answerPackets.size()-1;i>=0;i--) {
			AnswerPacket ap = answerPackets.get(i);
			if(ap!=null && ap.answerId!=null && ap.answerId.startsWith(answer_id)) return ap;
		}
		return null;
	}
	/**
	 * Set an answer value. If answer was set previously, returns the old AnswerPacket,
	 * otherwise returns null.
	 */
	public AnswerPacket setAnswerPacket(AnswerPacket answer_packet)
	{
		// Replacing through the iterator keeps the old packet's position in the list, so the order
		// of answers is unchanged by an update.
		ListIterator<AnswerPacket> list_iter = answerPackets.listIterator();
		while(list_iter.hasNext()) {
			AnswerPacket ap = list_iter.next();
			if(isAnswerPacketMatch(answer_packet, ap)) {
				list_iter.set(answer_packet);
				return ap;
			}
		}
		//add as new answer:
		answerPackets.add(answer_packet);
		return null;
	}
	public void setAnswers(AnswerList answer_set)
	{
		for(AnswerPacket ap : answer_set.answerPackets)
			setAnswerPacket(ap);
	}
	public AnswerPacket[] getAnswerArray()
	{
		return answerPackets.toArray(new AnswerPacket[answerPackets.size()]);
	}

	/**
	 * Example: two packets with ids "q1" and "q2" give "q1=<packet>, q2=<packet>", each value
	 * coming from the packet's toString.
	 */
	public String getAnswerInfoString()
	{
		StringBuffer s = new StringBuffer();
		for(AnswerPacket ap: answerPackets) {
			if(s.length()!=0) s.append(", ");
			s.append(ap.answerId);
			s.append('=');
			s.append(ap.toString());
		}
		return s.toString();
	}

	/**
	 * Clear/reset all c-variables from the answers.
	 */
	public AnswerPacket clearCVars()
	{
		// Removes every packet in the "cvar" section and logs each id as it goes; the return value
		// is always null.
		ListIterator<AnswerPacket> list_iter = answerPackets.listIterator();
		while(list_iter.hasNext()) {
			AnswerPacket ap = list_iter.next();
			if(ap.answerSection.equals("cvar")) {
				Console.println("Clearing variable: " + ap.answerId);
				list_iter.remove();
			}
		}
		
		return null;
	}
	
	@Override
	public void storeObject(DataOutputStream out) throws IOException 
	{
		out.writeInt(answerPackets.size());
		for(AnswerPacket ap: answerPackets)
			ap.writeLocalFormat(out);
	}

	@Override
	public void fetchObject(DataInputStream in) throws IOException 
	{
		// Appends to the current contents, so calling this on a non-empty list keeps its old
		// packets ahead of the ones read.
		int s = in.readInt();
		for(int i=0;i<s;i++) {
			answerPackets.add(AnswerPacket.readLocalFormat(in));
		}
	}
}
