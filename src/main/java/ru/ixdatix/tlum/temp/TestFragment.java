/*
 * An Android fragment that exercises the user API by hand and reports each server reply as a short
 * Toast. Once the host activity exists, it asks for the current user and at once opens
 * FilterActivity on top. When the user arrives, it sends that same user back as an update, so one
 * launch runs a get-then-update chain that ends in onUserUpdateOk. It implements many API callback
 * interfaces so that it can be handed to any request as the receiver, and all replies meet in the
 * one set of handlers below.
 */
package ru.ixdatix.tlum.temp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.FilterActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiChangePasswordCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventDetailCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventsTypesCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsDetailCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiRegisterCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserSubscriptionCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserUpdateCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserUpdateSubscriptionCallback;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.EventType;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.models.dataobjects.Subscription;
import ru.ixdatix.tlum.models.dataobjects.User;

/**
 * Тестовый фрагмент только для тестов
 *
 * */
public class TestFragment extends Fragment implements ApiAuthCallback, ApiNewsListCallback, ApiNewsDetailCallback, ApiRegisterCallback, ApiUserCallback, ApiEventListCallback, ApiEventDetailCallback, ApiEventAddToCalendarCallback, ApiEventRemoveFromCalendarCallback, ApiEventsTypesCallback, ApiChangePasswordCallback, ApiUserSubscriptionCallback, ApiUserUpdateSubscriptionCallback, ApiUserUpdateCallback {

    /**
     * Holds the layout's test text view once onCreateView has run; it is null before that.
     */
    TextView textView;

    /**
     * Sample HTML of several inline-styled paragraphs, one of which nests an h1 and a non-standard
     * tag inside a p, so it can test how mixed and unusual markup renders.
     */
    String htmlContent = "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 36px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ff0000;\">Лось по имени Аристотель и дятел Тюк-тюк — главные герои мультсериала \"Бумажки\". <h1>Каждый</h1> день <werty>сделанные</werty> из бумаги друзья попадают в историю, разгадка которой кроется в определенном канцелярском предмете. Будь то скрепка или бумажный кораблик.</p>\n" +
            "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 16px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ffffff;\">Персонажи мультика бумажки могут существовать только в своей бумажной реальности. Например, герой по имени Котозаяц, одним движением руки перевоплощается из зайца в кота, соответственно меняя свое поведение и образ жизни. К реальной жизни такой зверек, конечно, имеет мало отношения, зато каждый ребенок сможет вырезать полюбившегося персонажа из обыкновенной цветной бумаги.</p>\n" +
            "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 16px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ffffff;\">Для этого в конце каждой серии создатели мультика рассказывают и показывают как с помощью ножниц, бумаги и клея создать того или иного бумажного персонажа. К концу сериала у ребенка появится целый бумажный мир, со своими декорациями и героями, в котором можно будет играть уже без телевизора.</p>\n" +
            "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 16px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ffffff;\">\"Перед тем как придумать какой-то объект или там персонаж новый, ну персонажа почти всегда, объекты в 80 процентах случаев, я вырезаю сначала руками, естественно, чтобы посмотреть, как это будет выглядеть все, чтобы дети, которые это смотрели, имели возможность это сделать сами, этот мир\", — говорит Ирина Соколова, художник-постановщик проекта \"Бумажки\".</p>\n" +
            "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 16px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ffffff;\">Телеканал \"Мульт\" создан специально для детей до шести лет. Для малышей, которые только начинают знакомиться с миром, в том числе мультипликационным. Многие мультсериалы, в том числе \"Бумажки\" – \"Мульт\" производит сам. Также на канале выходит продукция и других анимационных студий, но все мультфильмы исключительно российского производства.</p>\n" +
            "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 16px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ffffff;\">\"Мы ориентируемся на нашу аудиторию, то есть это детки до 6 лет, мы понимаем, что мультики должны быть яркими, развивающими, интересными и ни в коем случае не нести какую-то негативную и агрессивную информацию. То есть, они должны быть еще и полезными\", — уверена Марина Волкова, главный продюсер телеканала \"Мульт\".</p>\n" +
            "<p style=\"margin: 0px; padding: 0px 0px 30px; border: 0px; font-family: OpenSansRegular, sans-serif; font-style: normal; font-variant: normal; font-weight: normal; font-stretch: inherit; line-height: 24px; font-size: 16px; vertical-align: baseline; text-align: left !important; color: #333333; letter-spacing: normal; orphans: auto; text-indent: 0px; text-transform: none; white-space: normal; widows: 1; word-spacing: 0px; -webkit-text-stroke-width: 0px; background-color: #ffffff;\">Каждая серия длится всего пять с половиной минут. Такой хронометраж позволяет удержать внимание малыша и в нужный момент отвлечь его, если необходимо. С 21 марта мультфильм \"Бумажки\" можно будет посмотреть во всех крупных кинотеатрах страны в рамках проекта \"Мульт в кино\". И буквально через две недели после премьеры сериал будут транслировать непосредственно на канале \"Мульт\"</p>";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself, and attaching it here as well would give the view two parents.
        View view = inflater.inflate(R.layout.fragment_test, container, false);

        // The cast is needed because findViewById returns a plain View on this API.
        textView = (TextView) view.findViewById(R.id.textview_test);

        // The returned view becomes the fragment's root, and the framework owns it from here on.
        return view;
    }

    /**
     * Runs after the host activity is created, so getActivity() is non-null here and can serve as
     * the Context for UserApi and the Intent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call must come first, or the framework throws for a fragment lifecycle method
        // that skips it.
        super.onActivityCreated(savedInstanceState);

/**
 * RequestApi test
 * **/

        UserApi userApi = new UserApi(getActivity());
        // Passing this as the callback routes the reply to onUser on success or onError on
        // failure, and onUser then starts the update request.
        userApi.getUser(this);

        // FilterActivity opens straight after the request is sent, without waiting for onUser, so
        // the reply's Toast may show while that activity is in front.
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        // startActivity goes through the attached activity; it would fail if the fragment had been
        // detached, which cannot be the case at this point in the lifecycle.
        startActivity(intent);
    }

    /**
     * Each callback that shows a Toast checks getActivity() because a reply can come after the
     * fragment is detached, when there is no Context for the Toast.
     */
    @Override
    public void onAuthOk() {
        if (getActivity() != null) {
            // A fixed tag text is shown so each reply type can be told apart on screen.
            Toast.makeText(getActivity(), "AUTH_OK", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One implementation serves every implemented interface that declares onError with this Error
     * type, so failures from the get and update requests both land here.
     */
    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        if (getActivity() != null) {
            // Shows only the first message when the list has any: errors ["a", "b"] give
            // "ERROR:a", and an empty list gives just "ERROR:".
            Toast.makeText(getActivity(), "ERROR:" + (error.getErrors().size() > 0 ? error.getErrors().get(0) : ""), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNewsList(ArrayList<News> newsList) {
        if (getActivity() != null) {
            // The list contents are ignored; only the arrival of the reply is reported.
            Toast.makeText(getActivity(), "NEWS_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNewsDetail(News newsDetail) {
        if (getActivity() != null) {
            // The detail object is not shown; the Toast only confirms that a reply came back.
            Toast.makeText(getActivity(), "NEWS_DETAIL_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRegisterOk() {
        if (getActivity() != null) {
            // Registration sends no data back, so a plain confirmation is all there is to show.
            Toast.makeText(getActivity(), "REGISTER_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChangePasswordOk() {
        if (getActivity() != null) {
            // Like registration, a password change only signals success here.
            Toast.makeText(getActivity(), "CHANGE_PASSWORD_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUser(User user) {
        if (getActivity() != null) {
            // Confirms the fetch before the update request starts on the next line.
            Toast.makeText(getActivity(), "USER_OK", Toast.LENGTH_SHORT).show();
            // Sends the fetched user back through a new UserApi bound to the current activity,
            // with this fragment again as the callback; success comes back as onUserUpdateOk and
            // failure as onError. It runs only inside the attached check, so a detached fragment
            // ends the chain at the fetch.
            new UserApi(getActivity()).updateUser(false, user, "", this);
        }
    }

    @Override
    public void onUserUpdateOk() {
        if (getActivity() != null) {
            // Last step of the get-then-update chain started in onActivityCreated.
            Toast.makeText(getActivity(), "USERR_UPDATE_OK", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onEventList(ArrayList<Event> eventList) {
        if (getActivity() != null) {
            // The size makes the result checkable at a glance; for example, a reply with 3 events
            // shows "EVENT_OK size=3" and an empty list shows "EVENT_OK size=0".
            Toast.makeText(getActivity(), "EVENT_OK size=" + eventList.size(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEventDetail(Event eventList) {
        if (getActivity() != null) {
            // The parameter carries a single event despite its name; only its arrival is reported.
            Toast.makeText(getActivity(), "EVENT_DETAIL_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAddToCalendarOk() {
        if (getActivity() != null) {
            // Success of the add-to-calendar request is reported here, while its failure comes
            // through onErrorAddToCalendar.
            Toast.makeText(getActivity(), "EVENT_ADD_TO_CALENDAR_OK", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Add-to-calendar failures are delivered here rather than to onError, and this handler shows
     * no Toast.
     */
    @Override
    public void onErrorAddToCalendar(ru.ixdatix.tlum.models.dataobjects.Error error) {

    }

    @Override
    public void onRemoveFromCalendarOk() {
        if (getActivity() != null) {
            // Removal from the calendar has no separate error handler in this class.
            Toast.makeText(getActivity(), "EVENT_REMOVE_FROM_CALENDAR_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEventsTypes(ArrayList<EventType> eventList) {
        if (getActivity() != null) {
            // Reports how many event types came back; for example, 5 types give "EVENTS_TYPES_OK
            // sise=5".
            Toast.makeText(getActivity(), "EVENTS_TYPES_OK sise=" + eventList.size(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSubscription(Subscription subscription) {
        if (getActivity() != null) {
            // The subscription object itself is not shown; only its arrival is reported.
            Toast.makeText(getActivity(), "SUBSCRIPTION_OK", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSubscriptionUpdateOk() {
        if (getActivity() != null) {
            // The last handler; like the others, it shows a Toast only while the fragment is
            // attached.
            Toast.makeText(getActivity(), "SUBSCRIPTION_UPDATE_OK", Toast.LENGTH_SHORT).show();
        }
    }
}
