package com.obdaro.sentry.data;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SentryStackTrace {
    public static final String KEYNAME = "stacktrace";

    @Expose List<StackFrame> frames;
    /**
     * Serialized under the Sentry field name frames_omitted.
     */
    @Expose @SerializedName("frames_omitted") List<Integer> framesOmitted;


    public SentryStackTrace frames(List<StackFrame> frames) {
        // Copies into an immutable list, so later changes to the caller's list are not seen; a
        // null list or null element throws.
        this.frames = ImmutableList.copyOf(frames);
        return this;
    }

    /**
     * Creates a Sentry StackTrace interface based on an existing Java Stack trace
     * The order of the given elements is preserved.
     *
     * @param stackTraceElements the stack trace from an existing exception
     * @param inApp returns true for class names that belong to the app
     * @return A sentry interface with the stack trace
     */
    public static SentryStackTrace fromTrace(Iterable<StackTraceElement> stackTraceElements,
                                             Predicate<String> inApp){
        ImmutableList.Builder<StackFrame> frameBuilder = ImmutableList.builder();

        for (StackTraceElement element: stackTraceElements){
            StackFrame frame = StackFrame.from(element.getFileName(),
                                               element.getMethodName(),
                                               element.getClassName())
                    .lineNumber(element.getLineNumber())
                    .inApp(inApp.apply(element.getClassName()));

            frameBuilder.add(frame);
        }

        // Frames keep the iteration order of the given elements; an empty iterable gives an empty
        // frame list.
        return new SentryStackTrace().frames(frameBuilder.build());
    }

    public List<StackFrame> getFrames(){
        // Returns a fresh copy each call, so callers cannot change the stored frames.
        return ImmutableList.copyOf(frames);
    }
}
