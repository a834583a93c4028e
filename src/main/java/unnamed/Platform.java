package unnamed;

public class Platform {
}
