/*
 * Shows one content validation entry: the content's image, loaded through the given thread
 * handler, next to its delete reason.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCContent;

public class ValidationRowView extends LinearLayout {

    private TextView textView;
    private QuatschaImageView imageView;

    public ValidationRowView(Context context, Handler threadHandler) {
        super(context);

        View root = LayoutInflater.from(context).inflate(R.layout.view_validation_row, this);

        imageView = (QuatschaImageView) root.findViewById(R.id.validationrow_image);
        textView = (TextView) root.findViewById(R.id.validationrow_text);

        imageView.setThreadHandler(threadHandler);
    }

    public void setData(UGCContent ugc) {
        // The image is loaded by content id, type and sequence from the UGCContent, and the delete
        // reason field is shown as the text.
        imageView.load(ugc.getContentId(), ugc.getType(), ugc.getSequence());
        textView.setText(ugc.deleteReason);
    }
}
