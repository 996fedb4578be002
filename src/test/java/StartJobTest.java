import static org.junit.Assert.*;
import org.junit.Test;
public final class StartJobTest {
   @Test
   public void startsThroughSplashAndMusicPromptToTitle() throws Exception {
      GameHarness h = new GameHarness();
      assertEquals(1, h.game.chapter);
      assertTrue(h.until(23, 100));
      h.key(-6);
      assertTrue(h.until(4, 100));
   }
}
