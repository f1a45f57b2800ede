import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

   @Test
   public void showsTwoSplashTextsThenTheLanguageMenu() throws Exception {
      Phone phone = new Phone();
      Thread.sleep(500);
      assertEquals(1, phone.state());
      phone.waitFor(2);
      phone.waitFor(4);
      assertEquals(6, phone.menu());
   }

}
