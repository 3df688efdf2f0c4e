package unnamed;

public class BusSubscriber {
    public void register() {
        AppBus.INSTANCE.register(this);
    }

    public void unregister() {
        AppBus.INSTANCE.unregister(this);
    }

    // The screens start and stop their presenters under these names.
    public void start() {
        register();
    }

    public void stop() {
        unregister();
    }

    public void attach() {
        register();
    }

    public void detach() {
        unregister();
    }

    public void initialize() {
        register();
    }

    public void release() {
        unregister();
    }

    public void destroy() {
        unregister();
    }
}
