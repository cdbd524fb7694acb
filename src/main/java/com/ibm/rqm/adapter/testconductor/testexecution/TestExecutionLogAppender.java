/*
 * Log4j appender that copies formatted log events into a file only while a test execution log is
 * open, and drops them otherwise. startTestExecutionLog opens the file and stopTestExecutionLog
 * closes it. Both hold the write lock of a read/write lock while append holds the read lock, so
 * the stream cannot be closed or replaced in the middle of a write. Instances are built by Log4j
 * through the plugin factory.
 */
package com.ibm.rqm.adapter.testconductor.testexecution;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log appender writing to a file. See startTestExecutionLog, stopTestExecutionLog commands.
 */
@Plugin(name = "TestExecutionLogAppender", category = "Core", elementType = "appender", printObject = true)
public final class TestExecutionLogAppender extends AbstractAppender {
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    protected TestExecutionLogAppender(String name, Filter filter, Layout<? extends Serializable> layout,
            final boolean ignoreExceptions, final Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
    }

    @Override
    public void append(LogEvent event) {
        // Several appends may hold the read lock at once; they only exclude a concurrent start or
        // stop.
        readLock.lock();
        try {
            if (itsOutputStream == null) {
                return;
            }
            final byte[] bytes = getLayout().toByteArray(event);
            itsOutputStream.write(bytes);
        } catch (Exception ex) {
            // With ignoreExceptions set, as the factory always does, write failures are silently
            // dropped.
            if (!ignoreExceptions()) {
                throw new AppenderLoggingException(ex);
            }
        } finally {
            readLock.unlock();
        }
    }

    public boolean isActive() {
        return (itsOutputStream != null);
    }

    private Path itsLogFile = null;

    public Path getItsLogFile() {
        return itsLogFile;
    }

    private FileOutputStream itsOutputStream = null;

    public void stopTestExecutionLog() {
        writeLock.lock();
        try {
            if (itsOutputStream == null) {
                return;
            }
            itsOutputStream.close();
        } catch (IOException ex) {
            if (!ignoreExceptions()) {
                throw new AppenderLoggingException(ex);
            }
        } finally {
            // The stream is cleared even when close fails, so the appender always ends inactive.
            itsOutputStream = null;
            writeLock.unlock();
        }
    }

    public void startTestExecutionLog(Path path) {
        writeLock.lock();
        // The write lock is reentrant, so stopping a running log while already holding it does not
        // deadlock.
        if (isActive()) {
            stopTestExecutionLog();
        }
        // The path is recorded before opening, so if opening fails and the exception is ignored,
        // getItsLogFile still returns it while the appender stays inactive.
        itsLogFile = path;
        try {
            // FileOutputStream truncates an existing file rather than appending to it.
            itsOutputStream = new FileOutputStream(path.toFile());
        } catch (FileNotFoundException ex) {
            if (!ignoreExceptions()) {
                throw new AppenderLoggingException(ex);
            }
        } finally {
            writeLock.unlock();
        }
    }

    // Your custom appender needs to declare a factory method annotated with @PluginFactory. Log4j
    // will
    // parse the configuration and call this factory method to construct an appender instance with
    // the configured attributes.
    @PluginFactory
    public static TestExecutionLogAppender createAppender(@PluginAttribute("name") String name,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") final Filter filter,
            @PluginAttribute("otherAttribute") String otherAttribute) {
        // Without a name an error is logged and null is returned, so no appender is created. A
        // missing layout falls back to the default pattern layout, and otherAttribute is not used.
        if (name == null) {
            LOGGER.error("No name provided for TestExecutionLogAppender");
            return null;
        }
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        return new TestExecutionLogAppender(name, filter, layout, true, Property.EMPTY_ARRAY);
    }
}
