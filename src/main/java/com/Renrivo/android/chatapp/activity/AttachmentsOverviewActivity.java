/*
 * Shows the attachments of one conversation. onCreate reads the conversation parcel from the
 * launching intent. It then adds an AttachmentsOverviewFragment that carries the conversation as
 * its argument, inside the shared fragment container layout. If the extra is missing, no fragment
 * is added and the screen stays empty.
 */
package com.renrivo.android.chatapp.activity;

import android.os.Bundle;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.fragment.AttachmentsOverviewFragment;
import com.renrivo.android.chatapp.model.Conversation;

public class AttachmentsOverviewActivity extends BaseFragmentActivity
{

    private static final String INTENT_EXTRA_CONVERSATION = "INTENT_EXTRA_CONVERSATION";

    private static final String TAG = "com.renrivo.android.chatapp.activity.AttachmentsOverviewActivity";

    private Conversation m_conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null && getIntent().hasExtra(INTENT_EXTRA_CONVERSATION))
        {
            m_conversation = getIntent().getParcelableExtra(INTENT_EXTRA_CONVERSATION);
        }

        // A recreated screen keeps the fragment it restored.
        if (m_conversation != null && savedInstanceState == null)
        {
            AttachmentsOverviewFragment fragment = new AttachmentsOverviewFragment();

            Bundle bundle = new Bundle();
            // The fragment gets the conversation under the same key the intent used.
            bundle.putParcelable(INTENT_EXTRA_CONVERSATION, m_conversation);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.llFragmentContainer, fragment).commit();

        }

    }

}
