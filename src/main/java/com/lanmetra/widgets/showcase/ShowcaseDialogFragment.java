/*
 * Full-screen dialog fragment that shows showcase content, taken either from a
 * ShowcaseContentHandler passed in or from a TriggerItem's handler. onCreateView chooses the
 * showcase or prompt layout by handler style, binds the title, body, image and up to two action
 * buttons from handler.items, then starts the entry animation once. A button tap records the
 * chosen navigation item, plays the exit animation and then dismisses. onDismiss notifies the
 * trigger manager, clears the active showcase handler and navigates to the recorded item. Fields
 * survive configuration changes through instance retention, not the saved bundle.
 */
package com.lanmetra.widgets.showcase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.trigger.TriggerItem;
import com.lanmetra.widgets.FullScreenDialog;

import java.lang.ref.WeakReference;

public class ShowcaseDialogFragment extends DialogFragment
{
    /**
     * Tag under which show() adds the fragment.
     */
    public static final String TAG = "ShowcaseDialog";

    /**
     * NONE closes without navigating. PRIMARY selects items[0] and SECONDARY selects items[1].
     */
    public enum DismissAction
    {
        NONE,
        PRIMARY,
        SECONDARY
    }

    private LayoutAnimationController animationController = null;
    private Context context = null;
    private TriggerItem item = null;
    private ShowcaseContentHandler handler = null;
    /**
     * Guards that let the entry animation run only once per retained instance, even when
     * onCreateView runs again, and that ignore taps after the exit has begun.
     */
    private boolean isEntryAnimationStarted = false;
    private boolean isExitAnimationStarted = false;
    /**
     * Set by dismissWithAction and consumed in onDismiss, so navigation happens only after the
     * dialog has closed.
     */
    private NavigationItem pendingNavigationItem = null;
    private ViewGroup rootView = null;


    /**
     * With this constructor item and handler stay null, and onActivityCreated then dismisses at
     * once.
     */
    public ShowcaseDialogFragment()
    {
        // Retaining the instance keeps context, item and handler across configuration changes,
        // because none of them is written to the bundle.
        setRetainInstance(true);
    }

    public ShowcaseDialogFragment(Context context, TriggerItem item)
    {
        setRetainInstance(true);

        this.context = context;
        this.item = item;
    }

    public ShowcaseDialogFragment(Context context, ShowcaseContentHandler handler)
    {
        setRetainInstance(true);

        this.context = context;
        this.handler = handler;
    }

    /**
     * Work is queued as an idle handler, so it runs once the main queue has no pending messages.
     * Returning false removes the handler after that single run. fillAfter keeps the children in
     * their end state until dismiss removes the dialog.
     */
    private void dismissAnimated()
    {
        final ViewGroup contentView = (ViewGroup)getView().findViewById(R.id.showcase_content);
        if (contentView == null)
        {
            return;
        }

        Context context = this.context;
        Looper looper = context.getMainLooper();
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler()
        {
            @Override
            public boolean queueIdle()
            {
                Animation contentExitAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_exit);
                contentExitAnimation.setFillAfter(true);
                contentExitAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33);

                // The delay is a fraction of one child's duration, so each child starts 33 ms
                // after the one before it. For example, a 330 ms animation gives 33/330 = 0.1.
                float delay = 33.f / contentExitAnimation.getDuration();

                animationController = new LayoutAnimationController(contentExitAnimation, delay);
                // Reverse order makes the children leave in the opposite order to how they
                // entered.
                animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);

                contentView.clearAnimation();
                contentView.setLayoutAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        Looper looper = ShowcaseDialogFragment.this.context.getMainLooper();
                        MessageQueue queue = Looper.myQueue();
                        // dismiss is posted to a later idle moment, so it runs outside the
                        // animation callback.
                        queue.addIdleHandler(new MessageQueue.IdleHandler()
                        {
                            @Override
                            public boolean queueIdle()
                            {
                                dismiss();
                                return false;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });

                View rootView = getView();
                ShowcaseHaloView haloView = (ShowcaseHaloView)rootView.findViewById(R.id.halo);
                if (haloView != null)
                {
                    // The halo animates out at the same time as the content.
                    haloView.animateOut();
                }

                contentView.setLayoutAnimation(animationController);
                contentView.startLayoutAnimation();
                return false;
            }
        });
    }

    /**
     * Maps PRIMARY to index 0 and SECONDARY to index 1. The item is recorded only when
     * handler.items has that index. For example, SECONDARY with a single item records nothing, so
     * the dialog closes without navigating.
     */
    private void dismissWithAction(DismissAction action)
    {
        if (isExitAnimationStarted)
        {
            return;
        }

        ShowcaseContentHandler handler = getHandler();
        if (handler != null && handler.items != null)
        {
            int itemIndex = -1;
            if (action == DismissAction.PRIMARY)
            {
                itemIndex = 0;
            }
            else if (action == DismissAction.SECONDARY)
            {
                itemIndex = 1;
            }

            if (itemIndex >= 0 && handler.items.size() > itemIndex)
            {
                pendingNavigationItem = handler.items.get(itemIndex);
            }
        }

        dismissAnimated();
        // From here on, further button taps return at the top of this method.
        isExitAnimationStarted = true;
    }

    /**
     * The root view stays invisible until the idle handler runs, so the content does not appear
     * before its enter animation begins. The animation starts 99 ms later, and each child starts
     * 33 ms after the one before it.
     */
    private void showAnimated()
    {
        ViewGroup contentView = (ViewGroup)rootView.findViewById(R.id.showcase_content);
        if (contentView == null)
        {
            return;
        }

        rootView.setVisibility(View.INVISIBLE);

        final WeakReference<ShowcaseDialogFragment> weakSelf = new WeakReference<ShowcaseDialogFragment>(this);
        Context context = this.context;
        Looper looper = context.getMainLooper();
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler()
        {
            @Override
            public boolean queueIdle()
            {
                ShowcaseDialogFragment self = weakSelf.get();
                if (self == null)
                {
                    return false;
                }

                rootView.setVisibility(View.VISIBLE);

                Animation contentEnterAnimation = AnimationUtils.loadAnimation(self.getActivity(), R.anim.showcase_content_enter);
                contentEnterAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 99);

                float delay = 33.f / contentEnterAnimation.getDuration();

                animationController = new LayoutAnimationController(contentEnterAnimation, delay);

                contentView.setLayoutAnimation(animationController);
                contentView.startLayoutAnimation();

                ShowcaseHaloView haloView = (ShowcaseHaloView)rootView.findViewById(R.id.halo);
                // Only a trigger item has a target to point at.
                if (haloView != null && item != null)
                {
                    haloView.targetRect = item.targetViewRect;
                    haloView.animateIn();
                }

                return false;
            }
        });
    }

    /**
     * A handler passed in directly takes priority. Otherwise the trigger item's handler is cast,
     * and any other handler type throws ClassCastException.
     */
    public ShowcaseContentHandler getHandler()
    {
        ShowcaseContentHandler h = handler;
        if (h == null && item != null)
        {
            h = (ShowcaseContentHandler)item.getHandler();
        }

        return h;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With neither an item nor a handler there is nothing to show, so the dialog closes at
        // once.
        if (item == null && handler == null)
        {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new FullScreenDialog(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ShowcaseContentHandler handler = getHandler();

        int layoutId = R.layout.showcase;
        if (handler != null)
        {
            // PROMPT style, meaning more than one item, uses the prompt layout. Anything else uses
            // the showcase layout.
            if (handler.getStyle() == ShowcaseContentHandler.Style.PROMPT)
            {
                layoutId = R.layout.prompt;
            }
        }

        rootView = (ViewGroup)ViewUtils.inflate(layoutId, null, getActivity());
        // The view is inflated without a parent, so layout params are set here to fill the dialog.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With no handler the bare layout is returned, with no binding and no entry animation.
        if (handler == null)
        {
            return rootView;
        }

        // Disable outline clipping for the card view on API 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            if (layoutId == R.layout.prompt)
            {
                View cardView = rootView.findViewById(R.id.card);
                if (cardView != null)
                {
                    cardView.setClipToOutline(false);
                }
            }
        }

        // Feed Properties Binding
        ViewUtils.setText(rootView, R.id.title, handler.title, true);
        ViewUtils.setText(rootView, R.id.body, handler.body, true);

        // Image Binding
        ImageView imageView = (ImageView)rootView.findViewById(R.id.image);
        if (imageView != null)
        {
            // handler.bitmap may be null, which clears the image. The container is hidden in that
            // case.
            imageView.setImageBitmap(handler.bitmap);
        }

        // Hide image container if no image
        ViewUtils.setVisible(rootView.findViewById(R.id.image_container), handler.bitmap != null);

        // Target View Binding (only available when creating from a trigger item)
        ShowcaseHaloView haloView = (ShowcaseHaloView)rootView.findViewById(R.id.halo);
        // A non-null bundle means the view is being rebuilt. The halo's target rectangle is
        // refreshed once the trigger's target view is prepared, and invalidate redraws the halo
        // with it.
        if (savedInstanceState != null)
        {
            if (item != null && haloView != null)
            {
                final WeakReference<ShowcaseDialogFragment> weakSelf = new WeakReference<ShowcaseDialogFragment>(this);
                item.setActionForOnPreparedTargetView(getActivity(), new TriggerItem.OnPreparedTargetViewListener()
                {
                    @Override
                    public void onPrepared()
                    {
                        ShowcaseDialogFragment self = weakSelf.get();
                        if (self == null)
                        {
                            return;
                        }

                        ShowcaseHaloView haloView = (ShowcaseHaloView)rootView.findViewById(R.id.halo);
                        if (haloView != null)
                        {
                            haloView.targetRect = item.targetViewRect;
                            haloView.invalidate();
                        }
                    }
                });
            }
        }

        // Action Buttons Binding
        Button button = (Button)rootView.findViewById(R.id.button);
        // The plain button closes the dialog without any navigation.
        if (button != null)
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissWithAction(DismissAction.NONE);
                }
            });
        }

        Button primaryButton = (Button)rootView.findViewById(R.id.button_primary);
        boolean isPrimaryButtonVisible = false;
        if (primaryButton != null && handler.items != null && handler.items.size() > 0)
        {
            isPrimaryButtonVisible = true;

            primaryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissWithAction(DismissAction.PRIMARY);
                }
            });

            primaryButton.setText(handler.items.get(0).getName());

            // Primary button color
            DisplayOptions options = handler.displayOptions;
            // When displayOptions is null, null is passed to parseColor.
            int buttonColor = ColorUtils.parseColor(options != null ? options.getPalette("brand").primary : null);
            // A parsed value of 0 is treated as "no brand color". That case, or a color without
            // contrast against white, falls back to "#323233".
            if (buttonColor == 0 || !ColorUtils.hasSufficientContrast(buttonColor, Color.WHITE))
            {
                buttonColor = ColorUtils.parseColor("#323233");
            }
            ViewUtils.setBackgroundTint(primaryButton, buttonColor);
        }

        // Called even when no listener was set, so a layout button without a matching item stays
        // hidden.
        ViewUtils.setVisible(primaryButton, isPrimaryButtonVisible);

        Button secondaryButton = (Button)rootView.findViewById(R.id.button_secondary);
        boolean isSecondaryButtonVisible = false;
        // The secondary button needs at least two items, because it uses items[1].
        if (secondaryButton != null && handler.items != null && handler.items.size() > 1)
        {
            isSecondaryButtonVisible = true;

            secondaryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissWithAction(DismissAction.SECONDARY);
                }
            });

            secondaryButton.setText(handler.items.get(1).getName());
        }

        ViewUtils.setVisible(secondaryButton, isSecondaryButtonVisible);


        // onCreateView can run again on the retained instance, and this flag keeps the entry
        // animation from replaying.
        if (!isEntryAnimationStarted)
        {
            isEntryAnimationStarted = true;
            showAnimated();
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Button listeners are cleared and every reference is set to null, so the retained
        // instance no longer holds views, the context, the trigger item or the handler.
        if (rootView != null)
        {
            Button button = (Button)rootView.findViewById(R.id.button);
            if (button != null)
            {
                button.setOnClickListener(null);
            }

            Button primaryButton = (Button)rootView.findViewById(R.id.button_primary);
            if (primaryButton != null)
            {
                primaryButton.setOnClickListener(null);
            }

            Button secondaryButton = (Button)rootView.findViewById(R.id.button_secondary);
            if (secondaryButton != null)
            {
                secondaryButton.setOnClickListener(null);
            }

        }

        animationController = null;
        context = null;
        item = null;
        handler = null;
        pendingNavigationItem = null;
        rootView = null;
    }

    @Override
    public void onDestroyView()
    {
        // For a retained fragment, clearing the dismiss message keeps the dialog's destruction on
        // a configuration change from being reported as a dismiss.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The trigger manager is told only when the dialog came from a trigger item. The active
        // showcase handler registered by loadData is cleared in every case.
        if (item != null)
        {
            ApplicationInstance.getCurrentInstance().getTriggerManager().onTriggerItemDismissed(item);
        }

        ApplicationInstance.getRootInstance().activeShowcaseHandler = null;

        // Navigation runs after the dialog has closed and uses the fragment's current context. The
        // pending item is cleared, so it cannot navigate twice.
        if (pendingNavigationItem != null)
        {
            NavigationHandler handler = pendingNavigationItem.getNavigationHandler();
            if (handler != null)
            {
                handler.navigate(getContext());
            }
            pendingNavigationItem = null;
        }
    }

    /**
     * Use in place of show(FragmentManager fm, String tag)
     */
    public void show()
    {
        // Only a FragmentActivity context can show the dialog. With any other context, show does
        // nothing. commitAllowingStateLoss avoids an exception after the state has been saved, but
        // then the add may be lost.
        if (context instanceof FragmentActivity)
        {
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, TAG);
            ft.commitAllowingStateLoss();
        }
    }
}
