package components;

/**
 * Type of XoneApplication.appComponent. Nothing calls a member of it.
 */
public interface AppComponent {
}
