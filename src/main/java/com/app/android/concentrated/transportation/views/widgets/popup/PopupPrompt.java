/*
 * Confirmation dialog four fifths of the screen wide, with a title, a message and a left and right
 * button whose texts the caller sets. Either button first dismisses the dialog and then tells the
 * single registered listener which side was pressed, true for the right one. With no listener set,
 * a click only dismisses.
 */
package com.app.android.concentrated.transportation.views.widgets.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;

/**
 * 確認窗：標題、內容、左（取消）右（確定）兩個按鈕；點任一按鈕都會關閉，再通知監聽（右 = true）
 * */
public class PopupPrompt extends Dialog {

    private final TextView promptTitle;
    private final TextView promptContent;
    private final TextView promptLeft;
    private final TextView promptRight;
    private OnPromptClickListener listener;

    public PopupPrompt(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.popup_prompt);
        // The width uses integer arithmetic, so a 1080 px wide display gives 1080 * 4 / 5 = 864
        // px. The height follows the layout's content.
        getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        promptTitle = findViewById(R.id.promptTitle);
        promptContent = findViewById(R.id.promptContent);
        promptLeft = findViewById(R.id.promptLeft);
        promptRight = findViewById(R.id.promptRight);
        promptLeft.setOnClickListener(v -> click(false));
        promptRight.setOnClickListener(v -> click(true));
    }

    /**
     * Dismissal comes before the callback, so a listener that opens another dialog or finishes the
     * activity runs with this one already closed.
     */
    private void click(boolean isRight) {
        dismiss();
        if (listener != null) listener.onPromptClick(isRight);
    }

    /**
     * Fills the layout's own title view instead of the window title. Only the CharSequence
     * overload is replaced.
     */
    @Override
    public void setTitle(CharSequence title) {
        promptTitle.setText(title);
    }

    public void setContent(String content) {
        promptContent.setText(content);
    }

    public void setButtonLeft(String text) {
        promptLeft.setText(text);
    }

    public void setButtonRight(String text) {
        promptRight.setText(text);
    }

    public void setOnPromptClickListener(OnPromptClickListener listener) {
        this.listener = listener;
    }

    public interface OnPromptClickListener {
        void onPromptClick(boolean isRight);
    }
}
