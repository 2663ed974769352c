/*
 * Loads the plugin class named by the Gradle plugin descriptor, applies it to a mocked Project and
 * checks what it did to the mocked Android extension. When the project reports the Android
 * application plugin, exactly one transform named BratadorTransformImpl must be registered.
 * Without it, the extension must not be touched at all.
 */
package com.bratador.gradle.plugin;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;

import java.util.Properties;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginContainer;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

public class BratadorPluginIT {

    /**
     * Applies the plugin as Gradle does for `apply plugin: 'bratador'`, on a project that has the
     * Android application plugin or not, and returns the project's Android extension.
     */
    @SuppressWarnings("unchecked")
    private static AppExtension apply(boolean isApp) throws Exception {
        Properties descriptor = new Properties();
        // This is the descriptor Gradle reads to map the plugin id bratador to its class, so a
        // wrong implementation-class fails these tests too.
        descriptor.load(BratadorPluginIT.class.getResourceAsStream("/META-INF/gradle-plugins/bratador.properties"));
        Plugin<Project> plugin = (Plugin<Project>) Class.forName(descriptor.getProperty("implementation-class"))
                .getDeclaredConstructor().newInstance();

        Project project = mock(Project.class);
        PluginContainer plugins = mock(PluginContainer.class);
        ExtensionContainer extensions = mock(ExtensionContainer.class);
        AppExtension android = mock(AppExtension.class);
        when(project.getPlugins()).thenReturn(plugins);
        when(project.getExtensions()).thenReturn(extensions);
        when(plugins.hasPlugin(AppPlugin.class)).thenReturn(isApp);
        // The extension is returned even when isApp is false, so the second test shows that the
        // plugin itself checks for AppPlugin.
        when(extensions.findByType(AppExtension.class)).thenReturn(android);
        plugin.apply(project);
        return android;
    }

    @Test
    public void registersTheTransformOnAnAndroidApplication() throws Exception {
        ArgumentCaptor<Transform> transform = ArgumentCaptor.forClass(Transform.class);
        verify(apply(true)).registerTransform(transform.capture());
        assertEquals("BratadorTransformImpl", transform.getValue().getName());
    }

    @Test
    public void registersNothingWithoutTheApplicationPlugin() throws Exception {
        // Any call at all on the extension, not just registerTransform, fails this test.
        verifyNoInteractions(apply(false));
    }
}
