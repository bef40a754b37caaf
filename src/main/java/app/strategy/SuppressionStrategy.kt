/*
 * A marker interface with one empty implementation; neither declares any members.
 */
package app.strategy

/**
 * How suppressed exceptions are handled; [app.exceptions.SuppressionHelper.createStrategy] hands out the default.
 */
interface SuppressionStrategy

class DefaultSuppressionStrategy : SuppressionStrategy
