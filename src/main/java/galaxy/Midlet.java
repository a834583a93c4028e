package galaxy;

import calrarel.FakeMIDlet;

public class Midlet extends FakeMIDlet {
}
