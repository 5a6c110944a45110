/**
 * Holds one serialized entry such as "<Valuable>a</Valuable>" and offers helpers that build tags
 * from a runtime class name, split a concatenated record after its first closing tag, and strip
 * the tags off again.
 */
public class Rehydrate {
    public Rehydrate(String s) {
        this.rehydrate=s;
    }

    public String getString() {
        return this.rehydrate;
    }

    public static String getOpenTag(Object o) {
        return new String("<".concat(o.getClass().getName()).concat(">"));
    }

    public static String getCloseTag(Object o) {
        return new String("</".concat(o.getClass().getName()).concat(">"));
    }

    //splits wholeString after the first closing tag of tagName; returns {line, rest}
    public static String[] getLine(String wholeString, String tagName) {
        String tag=new String("</").concat(tagName).concat(new String(">"));
        int index = wholeString.indexOf(tag);
        // The line keeps its closing tag, and the rest starts just after it.
        String line = wholeString.substring(0, index+tag.length());
        String rest = new String(wholeString.substring(index+tag.length(), wholeString.length()));
        String[] array=new String[2];
        array[0]=line;
        array[1]=rest;
        return array;
    }

    public String stripTags(Object o) {
        String s = this.getString();
        // Example: for "<Valuable>a</Valuable>" the tags are 10 and 11 characters, so
        // substring(10, 22-11) gives "a".
        return s.substring(getOpenTag(o).length(), s.length()-getCloseTag(o).length());
    }

    //tags is the opening tag; the closing tag is one character longer
    public String stripTags(String tags) {
        String s = this.getString();
        return s.substring(tags.length(), s.length()-tags.length()-1);
    }

    private String rehydrate;
}
