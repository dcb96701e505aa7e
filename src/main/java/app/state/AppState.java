package app.state;

/**
 * Whether the framework has an app loaded and a user logged on.
 */
public enum AppState {
    NotRunning,
    NotLoggedInYet,
    Running
}
