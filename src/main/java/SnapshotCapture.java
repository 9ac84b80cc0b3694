/**
 * A CaptureCommand that takes a camera snapshot in an encoding read from Graphics when the class
 * loads. execute opens the camera and runs the superclass command, turning a SecurityException, a
 * DecodeException or any other Throwable into a message. It always ends with refreshDisplay, which
 * shows the viewfinder again only when openCamera succeeded.
 */
public final class SnapshotCapture extends CaptureCommand{

	private static String logTag = Graphics.getSnapshotEncoding();

	private boolean snapshotTaken = false;

	public SnapshotCapture(int screenId){
		super(screenId);
	}

	final byte[] getImageBytes(){
		// The viewfinder is hidden before takeSnapshot runs.
		Graphics.hideViewfinder();
		StringBuffer msg = new StringBuffer();
		msg.append("Taking snapshot with ");
		msg.append(logTag);
		return Graphics.takeSnapshot(logTag);
	}

	/**
	 * Resetting snapshotTaken makes a refresh before the next execute leave the viewfinder hidden.
	 */
	final void prepare(){
		Graphics.setCameraActive(true);
		snapshotTaken = false;
		Graphics.showViewfinder();
		Graphics.repaint();
	}

	final void process(int result){
		Graphics.processResult(result);
	}

	final void refreshDisplay(){
		// Any failure here is swallowed, so execute's finally block never throws from the refresh.
		try{
			super.refreshDisplay();
			Graphics.hideViewfinder();
			if(snapshotTaken)
				Graphics.showViewfinder();
		}catch(Throwable throwable){
			return;
		}
	}

	public final void execute(){
		try{
			Graphics.openCamera();
			snapshotTaken = true;
			super.execute();
			return;
		}catch(SecurityException e1){
			// A SecurityException shows message 82 through the static helper rather than in the
			// slot.
			CaptureCommand.showMessageAt(Graphics.messages[82], 3, 17, -1);
			return;
		}catch(DecodeException e2){
			int msgId;
			// Decode code 6 selects message 85; any other code, and any other failure, selects
			// message 84.
			if(e2.code == 6){
				msgId = 85;
			}else{
				StringBuffer msg = new StringBuffer();
				msg.append("Try using the folowing capture parameters: ");
				msg.append(Graphics.getProperty("video.snapshot.encodings"));
				msgId = 84;
			}
			showMessage(Graphics.messages[msgId], slot);
			return;
		}catch(Throwable e3){
			StringBuffer msg = new StringBuffer();
			msg.append("Try using the folowing capture parameters: ");
			msg.append(Graphics.getProperty("video.snapshot.encodings"));
			showMessage(Graphics.messages[84], slot);
			return;
		}finally{
			refreshDisplay();			
		}
	}

}
