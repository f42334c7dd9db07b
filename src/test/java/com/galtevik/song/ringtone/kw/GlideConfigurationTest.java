/*
 * Checks that Glide 3's ManifestParser, reading the application's manifest meta-data, finds
 * exactly one module and that it is GlideConfiguration.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	/** Glide 3 finds its modules in the manifest's meta-data, as it does when it starts. */
	@Test
	public void glideReadsTheModuleFromTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
	}
}
