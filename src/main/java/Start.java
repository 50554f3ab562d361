import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Start
{
  @SuppressWarnings( "resource" )
  public static void main( String[] args )
    throws Exception
  {
    ClassPathXmlApplicationContext
      ctx = null;
    try
    {
      ctx = new ClassPathXmlApplicationContext( new String[]
      {
        "de/welreren/rs/server/spring/server.xml"
      });
      // closes the server on a stop signal, which releases the system lock
      ctx.registerShutdownHook();

      // Keeps the main thread alive so the Spring context keeps running; only an exception leaves
      // the loop and closes it.
      while( true )
      {
        Thread.sleep( 1000 );
      }
    }
    finally
    {
      if( ctx != null )
        ctx.close();
    }
  }
}
