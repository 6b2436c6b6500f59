/*
 * Fills label, value and description from a MessageCodec, reading chunk, int, chunk in that order,
 * for two command codes; any other command leaves all fields at their defaults.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class ResponsePayload {
	public int identifier;
	
	public String description;
	
	public String label;
	
	public int value;
	
	public ResponsePayload(){
		
	}
	
	public ResponsePayload(int command, MessageCodec mc, int id) throws IOException{
		switch (command){
		case 15144:
		case 15161:
			identifier = id;
			label = mc.readUtf8Chunk();
			value = mc.readInt();
			description = mc.readUtf8Chunk();
			break;
		}
	}
}
