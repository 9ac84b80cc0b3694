/**
 * Runs the command held by Graphics and then calls Graphics.commandDone, so commandDone runs only
 * after execute returns normally. Any Throwable from either call goes to Graphics.handleError.
 * With no command set it throws IllegalStateException before trying, and cancel has no effect.
 */
public final class ExecuteCommandTask extends WorkerBase {

    public ExecuteCommandTask() {
    }

    public final void execute() {
        if( Graphics.getCommand() == null ) {
            throw new IllegalStateException(
                    "Command has not been set. Nothing to execute" );
        }
        try {
            (new StringBuffer()).append("\n=>Executing command ").append(
                    Graphics.getCommand()).toString();
            Graphics.getCommand().execute();
            Graphics.commandDone();
        } catch( Throwable ue ) {
            Graphics.handleError(ue);
        }
        return;
    }

    public final void cancel() {
    }
}
