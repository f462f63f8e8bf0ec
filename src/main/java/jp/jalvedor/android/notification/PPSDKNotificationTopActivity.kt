/*
 * Acts as an entry point for notification clicks. When launched with the PP_NOTICE_CLICK action,
 * it passes its launch intent to the shared NoticeClickHandler. In every case it finishes itself
 * at the end of onCreate.
 */
package jp.jalvedor.android.notification

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import noticeclick.NoticeClickHandler

/**
 * @brief
 *
 * Formオープン処理(入口)
 */
class PPSDKNotificationTopActivity : AppCompatActivity() {

    /**
     * @brief
     *
     * 開始
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //現在のインテント
        val intent = getIntent()

        //インテントが存在しない場合は処理しない
        if (intent != null) {

            //アクション
            val action = intent.getAction()

            //通知クリック
            if ("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK" == action) {

                //NoticeClickHandler(Activity)
                if (NoticeClickHandler.instance == null) {
                    NoticeClickHandler.instance = NoticeClickHandler()
                }
                NoticeClickHandler.instance!!.handleIntent(intent)
            }
        }

        // finish runs for every action, so the activity closes right after creation whatever
        // intent started it.
        finish()

    }

}
