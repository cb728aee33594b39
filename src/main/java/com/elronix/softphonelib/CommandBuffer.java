package com.elronix.softphonelib;

import java.nio.ByteBuffer;

/**
 * Ring buffer of iNumCmds slots. One slot is always left empty, so at most 19 commands are held.
 * Everything is static, so all instances share one queue.
 */
public class CommandBuffer {
	

	private static ByteBuffer cmds[] = null;
	private static int iCmdWriteIndex;
	private static int iCmdReadIndex;


    static int iNumCmds = 20;

	
	public CommandBuffer() {
		
		cmds  = new ByteBuffer[iNumCmds];
		

		
	}
	
	//Write Command to the buffer
	public synchronized boolean writeCommand(ByteBuffer cmd) {
		boolean bReturn=false;

		//If there is space left in The command buffer then return
		//true and write the command
		
		//When the write index is one less than the number of commands and  the read
		// index is not 0 Then the command buffer can store a new buffer so return
		//true and store the command
		
		//When the read index is 0 and write index is not one less than the number commands
		//The buffer write index can be incremented and return true
		
		if (iCmdWriteIndex==iNumCmds-1) {
			if (iCmdReadIndex==0)
				return bReturn;
			else {	
				
				cmds[iCmdWriteIndex]=cmd;
				
				iCmdWriteIndex++;
				if (iCmdWriteIndex==iNumCmds) iCmdWriteIndex=0;
				
				bReturn=true;
			}
		}
		else {
			if (iCmdWriteIndex==iCmdReadIndex-1)
				return bReturn;
			else {
				cmds[iCmdWriteIndex]=cmd;
				
				iCmdWriteIndex++;
				if (iCmdWriteIndex==iNumCmds) iCmdWriteIndex=0;
				
				bReturn=true;
			}
		}
		
		// Reached only after a successful write, waking one waiting reader.
		notify();
			
		return bReturn;
		
	}
	
	/**
	 * Blocks until a command is available, rechecking at least every second. It never returns
	 * null.
	 */
	public synchronized ByteBuffer readCommand() {
			
		ByteBuffer cmd=null;

		while(cmd==null) {


			
			if(iCmdWriteIndex==iCmdReadIndex) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (iCmdWriteIndex!=iCmdReadIndex) {
				cmd=cmds[iCmdReadIndex];
				iCmdReadIndex++;
				if (iCmdReadIndex==iNumCmds) iCmdReadIndex=0;
			}
			
			
		}	
		
		return cmd;

			
	}
		
}
