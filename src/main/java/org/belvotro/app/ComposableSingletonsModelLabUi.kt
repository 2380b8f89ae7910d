/*
 * Holds ready-made composable lambdas, each of which renders one localized label as a single Text,
 * with the string looked up through appText by resource id. Callers pass these values into
 * composable slots instead of writing lambdas inline, so the same lambda object is reused on every
 * recomposition. The entries come in two types: plain () -> Unit lambdas and lambdas with a
 * RowScope receiver. A value can only be passed to a slot of the matching type. None takes
 * parameters or keeps state, so what is shown depends only on the resource and the current
 * configuration.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because this is an object, its properties are initialized once, on first use, and are shared by
 * every caller.
 */
object ComposableSingletonsModelLabUi {
    internal val `lambda_437498314`: @Composable () -> Unit = @Composable { Text(text = appText(R.string.model_result_reason)) }

    /**
     * The body never uses the RowScope receiver; the receiver only fixes the lambda type so that
     * it fits Row-scoped content slots.
     */
    internal val `lambda_796261568`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_compare_selected_models_6353)) }

    internal val `lambda_804260542`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_cancel_comparison_5883)) }

    internal val `lambda_906107950`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_choose_this_result_55aa)) }

    internal val lambda1031911368: @Composable () -> Unit = @Composable { Text(text = appText(R.string.ui_example_preserved_the_corrected_time_and_tone_ebea)) }

    internal val lambda1172766092: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_collapse_record_1966)) }

    internal val lambda1229962911: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_delete_22b9)) }

    internal val lambda1816153198: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.model_lab_stop)) }

    internal val lambda1910701337: @Composable RowScope.() -> Unit =@Composable { Text(text = appText(R.string.ui_none_are_good_4b1d)) }

    internal val lambda1965289241: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_choose_and_copy_8d79)) }

    internal val `lambda_1774185102`: @Composable () -> Unit = @Composable { Text(text = appText(R.string.ui_delete_this_record_730c)) }

    internal val `lambda_1646854921`: @Composable () -> Unit = @Composable { Text(text = appText(R.string.ui_this_deletes_the_transcript_model_results_and_rating_9abd)) }

    internal val `lambda_1111572793`: @Composable () -> Unit = @Composable { Text(text = appText(R.string.model_lab_original)) }

    internal val `lambda_1379781263`: @Composable () -> Unit = @Composable { Text(text = appText(R.string.model_lab_text_help)) }

    internal val `lambda_2013794630`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.model_lab_retry)) }

    internal val `lambda_1939696034`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.model_lab_discard)) }

    internal val `lambda_1440575006`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.model_lab_copy)) }

    /**
     * This is the only entry that sets a color. The error color is read from MaterialTheme during
     * composition, so it follows the active color scheme.
     */
    internal val `lambda331727430`: @Composable RowScope.() -> Unit =  @Composable { Text(text = appText(R.string.ui_delete_this_record_bb53), color = MaterialTheme.colorScheme.error) }

    internal val `lambda_102627927`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.model_lab_record)) }

    internal val lambda405061122: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_load_older_records_6dd7)) }

    internal val `lambda_31979111`: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.common_cancel)) }

    internal val `lambda677905400`: @Composable RowScope.() -> Unit =  @Composable { Text(text = appText(R.string.ui_copy_edited_text_2cef)) }

}
