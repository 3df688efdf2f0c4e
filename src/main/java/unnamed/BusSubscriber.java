package unnamed;

public class BusSubscriber {
    public void register() {
        EventBus.getInstance().register(this);
    }

    public void unregister() {
        EventBus.getInstance().unregister(this);
    }
}
