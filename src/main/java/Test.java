/**
 * Trims three copies of one sentence that differ only in surrounding spaces and tabs, and prints
 * their hash codes separated by " | "; trim strips both, so all three values match.
 */
public class Test
{
  public static void main( String[] args )
    throws Exception
  {
    String txt1 = "Die Pein dieses Labyrinths muß ich also auch körperlich überwinden, wenn ich ausgehe, und es ist mir ärgerlich und ",
           txt2 = " Die Pein dieses Labyrinths muß ich also auch körperlich überwinden, wenn ich ausgehe, und es ist mir ärgerlich und\t\t",
           txt3 = "\t Die Pein dieses Labyrinths muß ich also auch körperlich überwinden, wenn ich ausgehe, und es ist mir ärgerlich und\t\t";

    System.out.println( "" + txt1.trim().hashCode() + " | "+txt2.trim().hashCode() + " | " + txt3.trim().hashCode() );
  }
}
