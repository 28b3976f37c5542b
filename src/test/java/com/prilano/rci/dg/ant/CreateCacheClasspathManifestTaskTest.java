/*
 * Runs CreateCacheClasspathManifestTask inside a real Ant project, loaded from a build.xml written
 * to a temporary directory, and checks the property that the task sets.
 */
package com.prilano.rci.dg.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateCacheClasspathManifestTaskTest {

    @Test
    void antKeepsTheMatchingJarNamesInTheProperty(@TempDir Path dir) throws Exception {
        // jarList mixes comma and space separators and has one empty entry. The regex keeps names
        // that start with coherence or app-, so log4j.jar and my-app-util.jar are dropped.
        Path build = Files.writeString(dir.resolve("build.xml"), "<project name=\"cache\" default=\"manifest\">\n"
                + "  <taskdef name=\"cacheClasspath\" classname=\"" + CreateCacheClasspathManifestTask.class.getName() + "\"/>\n"
                + "  <target name=\"manifest\">\n"
                + "    <cacheClasspath jarList=\"coherence.jar, app-model.jar log4j.jar,,my-app-util.jar\" regEx=\"^(coherence|app-)\""
                + " property=\"cache.classpath\"/>\n"
                + "  </target>\n</project>\n");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build.toFile());
        project.executeTarget(project.getDefaultTarget());
        // Each kept name is preceded by a space and stays in list order, which gives "
        // coherence.jar app-model.jar".
        assertEquals(" coherence.jar app-model.jar", project.getProperty("cache.classpath"));
    }
}
