/**
 * Turns an object into the tagged string form that gets stored.
 */
public interface Dehydratable {
    public String dehydrate();
}
