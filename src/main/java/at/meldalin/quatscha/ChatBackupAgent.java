/*
 * Saves and restores one preference, the int under "lome", through the Android key/value backup
 * service. onBackup stores it as a 4-byte big-endian entity keyed "LM" and writes the same bytes
 * to the new state file. onRestore scans the entities for that key, saves a positive value back to
 * preferences and records it in the state file. Values of 0 or less are never backed up or
 * restored, and both methods log any exception and return normally.
 */
package at.meldalin.quatscha;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class ChatBackupAgent extends BackupAgent {

	@Override
	public void onBackup(ParcelFileDescriptor oldData, BackupDataOutput data,
			ParcelFileDescriptor newFullData){
		AppLog.info("ChatBackupAgent onBackup called " + oldData);
		QuatschaApp.trackEvent("backup", "onBackup", "", 0);
		
		try {
			// The default of -1 marks an absent value; when it is not positive, neither an entity
			// nor the state file is written.
			int loginmethod = AppConfig.getPreferences().getInt("lome" , -1);
	        if(loginmethod > 0) {
	            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
	            DataOutputStream outWriter = new DataOutputStream(bufStream);
	            outWriter.writeInt(loginmethod);
	            outWriter.close();
	            AppLog.info("ChatBackupAgent onBackup save loginmethode " + loginmethod);
	            
	            byte[] buffer = bufStream.toByteArray();
	            data.writeEntityHeader(LOGINMETHOD_KEY, buffer.length);
	            data.writeEntityData(buffer, buffer.length);
	            
	            
				// The state file gets the same 4 bytes, so the framework keeps a record of the
				// last backed-up value; oldData is only logged, never compared.
				FileOutputStream fout = new FileOutputStream(newFullData.getFileDescriptor());
				DataOutputStream out2 = new DataOutputStream(fout);
				out2.writeInt(loginmethod);
				out2.close();
	        }
        
     } catch (Exception e) {
        AppLog.error("", e);
     }
	}
	
	private final static String LOGINMETHOD_KEY = "LM";

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,	ParcelFileDescriptor newState){
		AppLog.info("ChatBackupAgent onRestore called " + data +" " +appVersionCode);
		QuatschaApp.trackEvent("backup", "onRestore", "", 0);
		int loginmethod = -1;
        try {
           // Every entity header is visited; entities with other keys must be skipped with
           // skipEntityData to reach the next header.
           while (data.readNextHeader()) {
              String key = data.getKey();
              int dataSize = data.getDataSize();
              if (LOGINMETHOD_KEY.equals(key)) {
                 byte[] restoredBuf = new byte[dataSize];
                 data.readEntityData(restoredBuf, 0, dataSize);
                 ByteArrayInputStream bais = 
                    new ByteArrayInputStream(restoredBuf);
                 DataInputStream in = new DataInputStream(bais);
                 // An entity shorter than 4 bytes makes readInt throw, which ends the whole
                 // restore loop through the catch below.
                 loginmethod = in.readInt();
                 AppLog.info("ChatBackupAgent onRestore got loginmethode " + loginmethod);
                 if(loginmethod > 0) {
                	 QuatschaApp.trackEvent("backup", "onRestore_"+loginmethod, "", 0);
                	 AppConfig.saveInt("lome", loginmethod);
                 }
                 in.close();
              } else {
                 data.skipEntityData(); 
              }
           }
           //make sure we have a backup
           if(loginmethod > 0) {
    			// Only reached when the loop finished without an exception and found a positive
    			// value; otherwise newState stays empty.
    			FileOutputStream fout = new FileOutputStream(newState.getFileDescriptor());
    			DataOutputStream out2 = new DataOutputStream(fout);
    			out2.writeInt(loginmethod);
    			out2.close();
           }
        } catch (Exception e) {
           AppLog.error("", e);
        }
	}

}
