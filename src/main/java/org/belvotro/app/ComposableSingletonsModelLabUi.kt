package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once when this object initialises and then shared, so every caller gets the
 * same lambda instance rather than a new one per call.
 */
object ComposableSingletonsModelLabUi {
    internal val `lambda_437498314`: @Composable () -> Unit = ModelLabUiLambda10

    /**
     * The RowScope receiver means these can only fill slots whose content runs inside a row.
     */
    internal val `lambda_796261568`: @Composable RowScope.() -> Unit =ModelLabUiLambda11

    internal val `lambda_804260542`: @Composable RowScope.() -> Unit = ModelLabUiLambda12

    internal val `lambda_906107950`: @Composable RowScope.() -> Unit =ModelLabUiLambda13

    internal val lambda1031911368: @Composable () -> Unit = ModelLabUiLambda1031911368

    internal val lambda1172766092: @Composable RowScope.() -> Unit = ModelLabUiLambda1172766092

    internal val lambda1229962911: @Composable RowScope.() -> Unit = ModelLabUiLambda1229962911

    internal val lambda1816153198: @Composable RowScope.() -> Unit =  ModelLabUiLambda1816153198

    /**
     * These capture no outside state, only a string resource, so one shared instance serves every
     * call.
     */
    internal val lambda1910701337: @Composable RowScope.() -> Unit =@Composable { Text(text = appText(R.string.ui_none_are_good_4b1d)) }

    internal val lambda1965289241: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_choose_and_copy_8d79)) }

    internal val `lambda_1774185102`: @Composable () -> Unit = ModelLabUiLambda6

    internal val `lambda_1646854921`: @Composable () -> Unit =ModelLabUiLambda5

    internal val `lambda_1111572793`: @Composable () -> Unit =  ModelLabUiLambda2

    internal val `lambda_1379781263`: @Composable () -> Unit =ModelLabUiLambda3

    internal val `lambda_2013794630`: @Composable RowScope.() -> Unit =  ModelLabUiLambda8

    internal val `lambda_1939696034`: @Composable RowScope.() -> Unit =  ModelLabUiLambda7

    internal val `lambda_1440575006`: @Composable RowScope.() -> Unit =  ModelLabUiLambda4

    /**
     * The error colour marks deleting a record as a destructive action.
     */
    internal val `lambda331727430`: @Composable RowScope.() -> Unit =  @Composable { Text(text = appText(R.string.ui_delete_this_record_bb53), color = MaterialTheme.colorScheme.error) }

    internal val `lambda_102627927`: @Composable RowScope.() -> Unit =  ModelLabUiLambda1

    internal val lambda405061122: @Composable RowScope.() -> Unit = @Composable { Text(text = appText(R.string.ui_load_older_records_6dd7)) }

    internal val `lambda_31979111`: @Composable RowScope.() -> Unit = ModelLabUiLambda9

    internal val `lambda677905400`: @Composable RowScope.() -> Unit =  @Composable { Text(text = appText(R.string.ui_copy_edited_text_2cef)) }

}
