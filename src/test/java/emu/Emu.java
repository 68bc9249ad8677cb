package emu;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game's MIDlet in MicroEmulator headless, as the README's start command does, and
 * drives it with key codes. The game's classes live in the emulator's MIDlet class loader, so
 * their state is read by reflection ("Game.state", "Game.currentScreen.screenId").
 */
public final class Emu {
    /** Siemens key codes of Game.charTable. */
    public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61,
            RIGHT = -62, FIRE = -26, STAR = 42, POUND = 35;

    /** Messages the emulator shows, among them each platformRequest ("Opening URL ..."). */
    public static final List<String> messages = new ArrayList<>();
    private static File home;

    public final MIDlet midlet;
    private final ClassLoader loader;

    private Emu(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /**
     * Starts the MIDlet with the README's FF42D.jad, its properties overridden or added by
     * "Name: value" pairs (a value of null drops the property). The record stores are files in one
     * folder per test JVM, so a second start finds what the first one saved.
     */
    public static Emu start(String... props) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("ff42d-home").toFile();
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.awt.headless", "true");
            Message.addListener((level, title, text, t) -> { synchronized (messages) { messages.add(text); } });
        }
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("FF42D.jad").toPath())) {
            int colon = line.indexOf(':');
            if (colon > 0) jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        for (int i = 0; i + 1 < props.length; i += 2) {
            if (props[i + 1] == null) jad.remove(props[i]); else jad.put(props[i], props[i + 1]);
        }
        File file = File.createTempFile("ff42d", ".jad");
        try (FileWriter w = new FileWriter(file)) {
            for (Map.Entry<String, String> e : jad.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", file.getPath(), "com.ixtatec.game.FF42D"});
        MIDlet started = MIDletBridge.getCurrentMIDlet();
        if (started == null || started == before) throw new IllegalStateException("the MIDlet did not start");
        Emu emu = new Emu(started);
        emu.waitFor("the canvas", 10000, () -> emu.get("com.ixtatec.game.FF42D.engine") != null);
        return emu;
    }

    /** Reads a static field, then fields of its value: "Game.currentScreen.screenId". */
    public Object get(String path) {
        try {
            String[] parts = path.split("\\.");
            int k = parts.length - 1;
            Class<?> c = null;
            while (c == null) {
                String name = String.join(".", java.util.Arrays.copyOfRange(parts, 0, k));
                if (!name.contains(".")) name = "unnamed." + name;
                try { c = Class.forName(name, true, loader); } catch (ClassNotFoundException e) { k--; }
                if (k == 0) throw new IllegalArgumentException(path);
            }
            Object value = declared(c, parts[k]).get(null);
            for (int i = k + 1; i < parts.length && value != null; i++) value = declared(value.getClass(), parts[i]).get(value);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(path, e);
        }
    }

    public int i(String path) {
        Object v = get(path);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    public boolean b(String path) {
        return (Boolean) get(path);
    }

    /** Writes a static field: "GameScreen.bonusScore". */
    public void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            Class<?> c = Class.forName("unnamed." + path.substring(0, dot), true, loader);
            declared(c, path.substring(dot + 1)).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** Calls a method of the object at the path (or a static method when target is a class name). */
    public Object call(String target, String method, Object... args) {
        try {
            Object obj = null;
            Class<?> c;
            try {
                c = Class.forName("unnamed." + target, true, loader);
            } catch (ClassNotFoundException e) {
                obj = get(target);
                c = obj.getClass();
            }
            return run(c, obj, method, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(target + "." + method, e);
        }
    }

    private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a key on the emulator's event thread, then lets a few frames run. */
    public void key(int code) throws InterruptedException {
        press(code);
        release(code);
    }

    public void press(int code) throws InterruptedException {
        onCanvas("keyPressed", code);
    }

    public void release(int code) throws InterruptedException {
        onCanvas("keyReleased", code);
    }

    /** Keys a digit string, such as a cheat "#2277". */
    public void type(String keys) throws InterruptedException {
        for (char ch : keys.toCharArray()) key(ch);
    }

    private void onCanvas(String method, int code) throws InterruptedException {
        Object canvas = get("com.ixtatec.game.FF42D.engine");
        Display.getDisplay(midlet).callSerially(() -> call("com.ixtatec.game.FF42D.engine", method, code));
        frames(3);
        if (canvas == null) throw new IllegalStateException("no canvas");
    }

    /** Waits until the game has run n more frames of its loop. */
    public void frames(int n) throws InterruptedException {
        for (int k = 0; k < n; k++) onDisplay(() -> { });
    }

    /** Runs r on the emulator's event thread, between two frames of the game, and waits for it. */
    public void onDisplay(Runnable r) throws InterruptedException {
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) done.wait(50);
        }
    }

    public void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the menu shows the screen. */
    public void screen(int id) throws InterruptedException {
        waitFor("menu screen " + id + " (now state " + i("Game.state") + ", screen " + screenId() + ")", 15000,
                () -> i("Game.state") == 1 && screenId() == id);
    }

    public int screenId() {
        return get("Game.currentScreen") == null ? -1 : i("Game.currentScreen.screenId");
    }

    /** Moves the menu highlight to the item whose command or target is the given id, then selects it. */
    public void choose(int target) throws InterruptedException {
        int screen = screenId();
        for (int n = 0; n < 20; n++) {
            int selected = i("Game.currentScreen.selected");
            if (((Number) call("Game.currentScreen", "cellValue", -1, selected)).intValue() == target) {
                key(SOFT_LEFT);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("screen " + screen + " has no item for " + target);
    }

    /** Hides the MIDlet (pauseApp) and shows it again (startApp), as the platform does. */
    public void pauseApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frames(3);
    }

    public void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        frames(3);
    }

    public static File home() {
        return home;
    }

    /** Method.invoke through a method handle: after 15 calls Java 17's core reflection spins an accessor class that
     *  the MIDlet class loader links to its own copy of the accessor base class (IllegalAccessError). */
    private static Object run(Class<?> c, Object obj, String method, Object[] args) throws ReflectiveOperationException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return handle(m, obj, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Object handle(Method m, Object obj, Object[] args) throws ReflectiveOperationException {
        java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
        try {
            return obj == null ? h.invokeWithArguments(args) : h.bindTo(obj).invokeWithArguments(args);
        } catch (Throwable t) {
            throw new java.lang.reflect.InvocationTargetException(t);
        }
    }

    /** Deletes the record stores the earlier starts of this JVM saved, so the next start is a first run. */
    public static void freshPhone() throws java.io.IOException {
        if (home == null) return;
        File dir = new File(home, ".microemulator");
        if (!dir.exists()) return;
        try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Reads a field of a game object (declared in its class or a superclass). */
    public static Object field(Object o, String name) {
        try {
            return declared(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static void setField(Object o, String name, Object value) {
        try {
            declared(o.getClass(), name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Calls a method of a game object. */
    public static Object invoke(Object o, String name, Object... args) {
        try {
            return run(o.getClass(), o, name, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** A first run on a fresh phone: English on the language page, then as {@link #toMenu}. */
    public static Emu firstRun(boolean sound, String... props) throws Exception {
        freshPhone();
        Emu emu = start(props);
        emu.screen(11);
        emu.choose(507);
        emu.toMenu(sound);
        return emu;
    }

    /** A later start: the splash and the sound prompt (no) to the main menu. */
    public static Emu restart() throws Exception {
        Emu emu = start();
        emu.toMenu(false);
        return emu;
    }

    /** Skips the three splash pictures with keys and answers the sound prompt, up to the main menu. */
    public void toMenu(boolean sound) throws Exception {
        for (int i = 0; i < 3; i++) key(FIRE);
        screen(1);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        screen(0);
    }
}
