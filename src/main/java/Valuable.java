//note: data is stored as a serialized String. Therefore, the data is
//linked to the class name.
public class Valuable implements Dehydratable {
    public Valuable(String s) {
        this.content=s;
    }

    public Valuable(Rehydrate r) {
        this.content=r.stripTags(this);
    }

    public String getSummary() {
        int sub = this.content.indexOf("\n");
        if(sub!=-1) {
            return this.content.substring(0, sub);
        } else {
            return this.content;
        }
    }

    public void setString(String s) {
        this.content=s;
    }

    public String toString() {
        return this.content;
    }

    public String dehydrate() {
        String s = new String("<Valuable>");
        s=s.concat(this.toString());
        s=s.concat("</Valuable>");
        return s;
    }

    private String content;
}
