/*
 * Registers a BratadorTransform, built from the project and a ConsoleLog, with the Android
 * application extension so that it runs in app builds; other projects are left alone.
 */
package com.bratador.gradle.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.bratador.agent.ConsoleLog;
import com.bratador.agent.BratadorTransform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class BratadorPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // 检查是否应用了Android应用插件
        boolean isApp = project.getPlugins().hasPlugin(AppPlugin.class);
        // hasPlugin sees only plugins already applied, so this plugin must come after the Android
        // application plugin.
        if (isApp) {
            ConsoleLog log = new ConsoleLog();
            AppExtension appExtension = project.getExtensions().findByType(AppExtension.class);
            if (null != appExtension) {
                appExtension.registerTransform(new BratadorTransform(project, log));
            }
        }
    }
}
