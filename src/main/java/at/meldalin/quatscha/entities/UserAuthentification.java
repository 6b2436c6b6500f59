/*
 * Decodes the server's authentication reply from a MessageCodec stream: either a count-prefixed
 * list of users, or a type code followed by data that depends on the type. The decoding
 * constructor maps the code to AuthentificationType and then reads only the fields that type
 * carries, so the read order must match the sender exactly. Results are exposed through getters
 * and public fields, and an identified login also stores its session key in AppConfig.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserAuthentification
{
	public static enum AuthentificationType {
		UnknownUser,
		IdentifiedUser,		
		AutoUser,
		HttpAuth
	};

	public UserAuthentification() {		
	}
	
	/**
	 * Reads an int count, then decodes that many User entries back to back; a count of zero leaves
	 * an empty list.
	 */
	public UserAuthentification(MessageCodec codec) throws IOException {
		int listItems = codec.readInt();
		
		users = new ArrayList<User>();
		
		for (int i=0; i<listItems; i++) {
			users.add(new User(15138, codec));
		}
	}
	
	public UserAuthentification(MessageCodec codec, boolean userListItem) throws IOException {
		int userType = codec.readInt();
		
		// Codes 1, 2 and 4 are accepted; any other code, including 3, throws, so AutoUser is not
		// produced here.
		switch (userType) {
			case 1:
				authentificationType = AuthentificationType.UnknownUser;
				break;
			case 2:
				authentificationType = AuthentificationType.IdentifiedUser;
				break;			
			case 4:
				authentificationType = AuthentificationType.HttpAuth;
				break;
			default:
				throw new IOException("Unknown UserInfo Type");
		}
		
		if (authentificationType == AuthentificationType.IdentifiedUser) {
			AppConfig.sessionKey = codec.readBytes();			
			
			// The server user list sits between the session key and the booleans in the stream, so
			// this call must consume exactly its part before the flags are read.
			ChatCommands.readServerUsers(codec);
			requiresConfirmation = codec.readBoolean();
			// The confirmation flag is only present in the stream when confirmation is required;
			// otherwise it stays false.
			if (requiresConfirmation) {
				confirmationFlag = codec.readBoolean();
			}
			hasProfileAccess = codec.readBoolean();
			hasSearchAccess = codec.readBoolean();
		}
		else if (authentificationType == AuthentificationType.HttpAuth) {			
			int length = codec.readInt();
			httpAuthValues = new String[length];
			for (int i=0; i<length; i++) {
				httpAuthValues[i] = codec.readUtf8String();
			}		
		}
		else if (authentificationType == AuthentificationType.UnknownUser) {
			anonymousFlag = codec.readBoolean();
			// An anonymous unknown user carries no name, so unknownUserName stays null in that
			// case.
			if (!anonymousFlag) {
				unknownUserName = codec.readUtf8String();
			}
		}
	}
	
	public AuthentificationType getAuthentificationType() {
		return authentificationType;
	}
	
	public List<User> getUsers() {
		return users;
	}
	
	public boolean isAnonymous() {
		return anonymousFlag;
	}
	
	public String[] getHttpAuthValues() {
		return httpAuthValues;
	}

	public String unknownUserName;
	public boolean hasProfileAccess;
	public boolean hasSearchAccess;
	public boolean requiresConfirmation;	
	public boolean hasExtraFlag;
	public String extraName;

	private List<User> users;
	private boolean confirmationFlag;
	private AuthentificationType authentificationType;
	private boolean anonymousFlag;
	private String[] httpAuthValues;	
}
