package qnext.xml.redirect.net.proxy.http;

/**
 * One HTTP header: its name and its (unfolded) value.
 */
public class Header {

   private final String name;
   private final String value;

   public Header(final String name, final String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   public String toString() {
      return name + ": " + value;
   }
}
