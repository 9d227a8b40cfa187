package health;

/** What a check may look at to decide whether it applies; the current checks apply always. */
public final class CheckContext {
}
