package valvadex.agent.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.TestCollector;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.ref.BOOLEAN;

class PluginLoaderTest {
	@TempDir
	Path dir;

	@Test
	void compilesAndReloadsOnChange() throws Exception {
		TestCollector.apply("plugin_dir", dir.toString());
		// $pack is the name the plugin body uses for the process argument.
		PluginLoader loader = new PluginLoader(ExtraCounter.class).setParamName(new String[] { "$pack" });
		ClassLoader cl = getClass().getClassLoader();
		BOOLEAN md = new BOOLEAN();
		// With no plugin file, create returns null.
		assertNull(loader.create(cl, md));

		File f = dir.resolve("ExtraCounter.x").toFile();
		Files.write(f.toPath(), "$pack.cpu = 42;".getBytes());
		ExtraCounter a = (ExtraCounter) loader.create(cl, md);
		assertTrue(md.value);
		CounterPack1 pack = new CounterPack1();
		a.process(pack);
		assertEquals(42f, pack.cpu);

		md.value = false;
		// While the file is unchanged, the same instance comes back and md stays false.
		assertSame(a, loader.create(cl, md));
		assertFalse(md.value);

		Files.write(f.toPath(), "$pack.cpu = $pack.mem + 1;".getBytes());
		// The timestamp moves 2 s forward, so the rewrite counts as newer even when both writes
		// fall in the same timestamp tick.
		f.setLastModified(f.lastModified() + 2000);
		ExtraCounter b = (ExtraCounter) loader.create(cl, md);
		assertNotSame(a, b);
		pack.mem = 6;
		b.process(pack);
		assertEquals(7f, pack.cpu);
	}
}
