package com.f5.rest.workers.shared;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represents the state associated with StatInformationWorker.
 */
public class StatInformationState extends RestWorkerState {

    /**
     * The delimiter that separates a product's id and the name of the stat in the stat id.
     * The  stat id is formatted as <productId><NAME_DELIMITER><statName>
     *
     * <p>Stat name must follow same rules as for the product id.
     * <ol>
     * <li>alphabetic or numeric values (A-Z, a-z, 0-9).</li>
     * <li>Stat name value cannot begin with a number, and cannot be a float number.</li>
     * <li>For complex or multi-word stat names, separate each word with an underscore. Multi-word verbs follow same rule,
     * and should contain an underscore to separate the words.</li>
     * </ol>
     *
     * <p>Examples of legal product names:
     * SPDY_NAMESPACE.serverResponseErrorSpdySessionStreamCurrentActive, SPDY_NAMESPACE.poolMemberTotalRequests.
     *
     * <p>Example of complete stat ID:
     * SPDY_POOL_MEMBER_STATS_NAMESPACE-serverResponseErrorSpdySessionStreamCurrentActive,
     * SPDY_POOL_STATS_NAMESPACE-poolMemberTotalRequests.
     */
    public static String NAME_DELIMITER = "-";

    /**
     * The name of this stat. This is a primary and natural key for this entity.
     * The name must be unique per stat information state.
     */
    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public String name;

    /**
     * The user-facing friendly stat label.
     */
    public String displayName;

    /**
     * The category of the stat. It is optional.
     * One stat value may have several categories with that value.
     */
    public List<String> category;

    /**
     * Unit of a stat value, such as byte, pound, etc.
     * It is optional. You could leave it blank.
     *
     * <p>If you're using counter and rate type stat unit, do not append the stat type or the per-second character.
     * Instead, enter only the plural form of the unit you are measuring.
     *
     * <p>You can define your own unit, such as "Transactions," "Calls," etc
     * which will help you get useful measurements to your downstream reports.
     */
    public String unit;

    /**
     * The time unit for a stat of RATE type. It is optional.
     *
     * <p>If it's not a rate stat, time unit is irrelevant to the stat.
     * Therefore, specifying the time unit here has no operational impact for non-rate stat types.
     */
    public TimeUnit timeUnit;

    /**
     * Sets the name of the stat information.
     * The name must be unique.
     *
     * @param name the name of the stats information.
     * @return the state object.
     */
    public StatInformationState setName(String name) {
        this.name = name;
        // Setters return this so calls can be chained.
        return this;
    }

    /**
     * Sets the user-facing friendly stat label.
     *
     * @param displayName the displayed name of the stats information.
     * @return the state object.
     */
    public StatInformationState setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * Sets the category of the stat. It is optional.
     * One stat value may have several categories with that value.
     *
     * @param categories the categories of the stats.
     * @return the state object.
     */
    public StatInformationState setCategory(String... categories) {
        // Null or empty input leaves category unchanged, including leaving it null.
        if (categories == null || categories.length == 0) {
            return this;
        }

        // The list is created lazily, so an unset category stays null.
        if (this.category == null) {
            this.category = new ArrayList<>();
        }

        // Values are appended to existing categories rather than replacing them.
        for (String aCategory : categories) {
            // Duplicates are skipped, both against earlier calls and within one call. For example,
            // ("a","b","a") yields [a, b] in first-seen order.
            if (!this.category.contains(aCategory)) {
                this.category.add(aCategory);
            }
        }

        return this;
    }

    /**
     * Sets the unit of a stat value, such as byte, pound, etc.
     *
     * @param unit the unit of the stats.
     * @return the state object.
     */
    public StatInformationState setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    /**
     * Sets the time unit for a stat of RATE type. It is optional.
     *
     * @param timeUnit the time unit of the stats.
     * @return the state object.
     */
    public StatInformationState setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return this;
    }
}
