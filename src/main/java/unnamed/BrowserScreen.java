package unnamed;

public class BrowserScreen {
}
