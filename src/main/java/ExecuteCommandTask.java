public final class ExecuteCommandTask extends WorkerBase {

    public ExecuteCommandTask() {
    }

    /**
     * Requires a command to be set. Any Throwable from execute or commandDone goes to handleError,
     * so commandDone is skipped when execute fails.
     */
    public final void execute() {
        if( App.getCommand() == null ) {
            throw new IllegalStateException(
                    "Command has not been set. Nothing to execute" );
        }
        try {
            (new StringBuffer()).append("\n=>Executing command ").append(
                    App.getCommand()).toString();
            App.getCommand().execute();
            App.commandDone();
        } catch( Throwable ue ) {
            App.handleError(ue);
        }
        return;
    }

    public final void cancel() {
    }
}
