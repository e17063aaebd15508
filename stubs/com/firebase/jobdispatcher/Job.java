/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Trigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
    }

    /** Lifetime, replacement and retry strategy are taken and not used: a tag always replaces. */
    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
