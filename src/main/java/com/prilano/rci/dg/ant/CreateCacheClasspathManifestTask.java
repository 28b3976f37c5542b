/*
 * Ant task that keeps the jar names in a comma- or space-separated list in which a regular
 * expression finds a match, and stores them space-separated in a project property. Ant sets the
 * three attributes through the setters before execute reads them.
 */
package com.prilano.rci.dg.ant;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CreateCacheClasspathManifestTask extends Task
{
    private String regEx;
    private String jarList;
    private String property;
    
    public String getRegEx() {
        return regEx;
    }

    public void setRegEx(String regEx) {
        this.regEx = regEx;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getJarList() {
        return jarList;
    }

    public void setJarList(String jarList) {
        this.jarList = jarList;
    }

    public void execute() throws BuildException {

        Pattern pattern = Pattern.compile(getRegEx());
        
        StringTokenizer strtok = new StringTokenizer(getJarList(), ", ");
        
        StringBuilder strbuf = new StringBuilder();
        
        while (strtok.hasMoreTokens())
        {
            String jarFilename = strtok.nextToken();
            Matcher matcher = pattern.matcher(jarFilename);
            
            // find matches anywhere in the name; e.g. regEx jar$ over "a.jar, b.txt" keeps only
            // a.jar.
            if (matcher.find())
            {
                // Each kept name is preceded by a space, giving " a.jar"; when nothing matches,
                // the property is set to an empty string.
                strbuf.append(' ');
                strbuf.append(jarFilename);
            }
        }
        
        getProject().setProperty(getProperty(), strbuf.toString());
    }
}
