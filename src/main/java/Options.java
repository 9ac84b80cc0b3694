/**
 * Process-wide flags in static fields. busy and paused sit behind setters and getters, visible has
 * both accessors and a public field, and enabled is a public field only.
 */
public final class Options 
{	
public static boolean enabled = true;

public static boolean visible = true;

public static final void setBusy(boolean busy){
	Options.busy = busy;
}

private static boolean busy = false;

public static final boolean isBusy(){
	return busy;
}

public static final void setPaused(boolean paused){
	Options.paused = paused;
}

private static boolean paused = false;

public static final boolean isPaused(){
	return paused;
}

public static boolean isVisible() {
	return visible;
}

public static void setVisible(boolean visible) {
	Options.visible = visible;
}
}
