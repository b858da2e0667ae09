package ru.ixdatix.tlum.models.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import ru.ixdatix.tlum.broadcast.OfflineStatusBroadcastSender;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventCalendarListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventDetailCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventsTypesCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventCalendarListCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventDetailCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventListCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventsTypesCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.EventCalendar;
import ru.ixdatix.tlum.models.dataobjects.EventType;
import ru.ixdatix.tlum.models.network.EventAddToCalendarRequest;
import ru.ixdatix.tlum.models.network.EventCalendarListRequest;
import ru.ixdatix.tlum.models.network.EventDetailRequest;
import ru.ixdatix.tlum.models.network.EventListRequest;
import ru.ixdatix.tlum.models.network.EventRemoveFromCalendarRequest;
import ru.ixdatix.tlum.models.network.EventsTypesRequest;
import ru.ixdatix.tlum.utils.ConstantNetwork;

/**
 * Класс для запросов программы работающих с событиями
 */
public class EventsApi extends Api {

    public EventsApi(Context context) {
        super(context);
    }

    /**
     * Получаем список событий по заданным условиям
     *
     * @param tags        - метки для фильтрации
     * @param eventTypeId - id типа события
     * @param cityId      - id города
     * @param timeFrom    - время в виде Unix timestamp, от которого показывать события
     * @param timeTo      - время в виде Unix timestamp, до которого показывать события
     * @param lastId      - последнее загруженное id
     * @param limit       - количество событий в одной загрузке
     * @param callback    - интерфейс, на который придёт ответ от сервера.
     */
    public void getActionEventList(ArrayList<String> tags,
                                   int eventTypeId,
                                   int cityId,
                                   int timeFrom,
                                   int timeTo,
                                   int lastId,
                                   int limit,
                                   ApiEventListCallback callback) {
        // Action events are requested as the promo list. Because isPromo is true, this call is
        // always sent with authorization, whether or not a user is logged in.
        getEventList(true, false, tags,
                eventTypeId,
                cityId,
                timeFrom,
                timeTo,
                lastId,
                limit,
                callback);
    }
    /**
     * Получаем список событий, которые в моём календаре по заданным условиям
     *
     * @param timeFrom    - время в виде Unix timestamp, от которого показывать события
     * @param timeTo      - время в виде Unix timestamp, до которого показывать события
     * @param callback    - интерфейс, на который придёт ответ от сервера.
     */
    public void getMyCalendarEventList(int timeFrom, //date |
                                       int timeTo, //date |
                                       ApiEventCalendarListCallback callback) {
        getEventCalendarList(timeFrom,
                timeTo,
                callback);
    }


    /**
     * Получает список событий по заданным условиям
     *
     * @param tags        - метки для фильтрации
     * @param eventTypeId - id типа события
     * @param cityId      - id города
     * @param timeFrom    - время в виде Unix timestamp, от которого показывать события
     * @param timeTo      - время в виде Unix timestamp, до которого показывать события
     * @param lastId      - последнее загруженное id
     * @param limit       - количество событий в одной загрузке
     * @param callback    - интерфейс, на который придёт ответ от сервера.
     */
    public void getEventList(final ArrayList<String> tags,
                             final int eventTypeId,
                             final int cityId,     //id города|
                             final int timeFrom, //date|
                             final int timeTo,   //date|
                             final int lastId,   //id|
                             final int limit,    //количество событий для загрузки|
                             ApiEventListCallback callback) {

        // Neither promo nor private, so authorization here depends only on whether a user is
        // logged in.
        getEventList(false, false, tags,
                eventTypeId,
                cityId,
                timeFrom,
                timeTo,
                lastId,
                limit,
                callback);

    }

    /**
     * Получает список событий по заданным условиям
     *
     * @param isPromo     - фильтр для promo  событий
     * @param isPrivate   - фильтр для private событий
     * @param tags        - метки для фильтрации
     * @param eventTypeId - id типа события
     * @param cityId      - id города
     * @param timeFrom    - время в виде Unix timestamp, от которого показывать события
     * @param timeTo      - время в виде Unix timestamp, до которого показывать события
     * @param lastId      - последнее загруженное id
     * @param limit       - количество событий в одной загрузке
     * @param callback    - интерфейс, на который придёт ответ от сервера.
     */
    private void getEventList(final boolean isPromo,
                              final boolean isPrivate,
                              final ArrayList<String> tags,
                              final int eventTypeId,
                              final int cityId, //id города|
                              final int timeFrom, //date|
                              final int timeTo, //date|
                              final int lastId, //id|
                              final int limit, //количество событий для загрузки|
                              final ApiEventListCallback callback) {

        // The callback is kept with this call alone and is read again only when a result arrives.
        // A second call before the first answer has its own receiver and leaves this one alone.

        Runnable runnable = new QueuedCall(callback) {
            // The Handler is created when this Runnable is constructed, on the thread that called
            // the method, not on the thread that later runs it. Results are therefore posted back
            // to the caller's thread, and that thread must have a Looper or the Handler
            // constructor throws.
            Handler uiHandler = new Handler();

            @Override
            public void run() {

                final HttpEventListCallback httpCallback = new HttpEventListCallback() {

                    @Override
                    public void onFailure(final int error) {
                        // The integer failure code is wrapped in an Error, so the caller handles
                        // network and server failures through the same onError.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The callback may have been cleared by the time this posted
                                // Runnable runs; the result is then dropped without notice.
                                if (getApiCallback() != null) {
                                    ((ApiEventListCallback) getApiCallback()).onError(new Error(error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventListCallback) getApiCallback()).onError(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onEventList(final ArrayList<Event> eventList) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventListCallback) getApiCallback()).onEventList(eventList);
                                }
                            }
                        });
                    }
                };

                final EventListRequest request = new EventListRequest(isPromo,isPrivate,tags,
                        eventTypeId,
                        cityId,
                        timeFrom,
                        timeTo,
                        lastId,
                        limit,
                        httpCallback);

                // Promo and private lists always go with authorization. An ordinary list uses it
                // only when a user is logged in; otherwise the same call reaches the server
                // anonymously.
                if (isPrivate || isPromo || SavePreferences.get(mContext).isAuthorizeUser()) {
                    DataModel.get(mContext).getApiManager()
                            .getHttpRequestManager().executeRequestWithAuth(request);
                } else {
                    DataModel.get(mContext).getApiManager()
                            .getHttpRequestManager().executeRequest(request);
                }
            }
        };

        // Nothing is sent here. The request is built and executed only when the queue runs this
        // Runnable, so the method returns before any network work starts.
        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);

    }
    /**
     * Получает список событий, которые у меня в календаре, по заданным условиям
     *
     * @param timeFrom    - время в виде Unix timestamp, от которого показывать события
     * @param timeTo      - время в виде Unix timestamp, до которого показывать события
     * @param callback    - интерфейс, на который придёт ответ от сервера.
     */
    private void getEventCalendarList(final int timeFrom, //date|
                              final int timeTo, //date|
                              final ApiEventCalendarListCallback callback) {

        Runnable runnable = new QueuedCall(callback) {
            Handler uiHandler = new Handler();

            @Override
            public void run() {

                final HttpEventCalendarListCallback httpCallback = new HttpEventCalendarListCallback() {

                    @Override
                    public void onFailure(final int error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventCalendarListCallback) getApiCallback()).onError(new Error(error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventCalendarListCallback) getApiCallback()).onError(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onEventCalendarList(final ArrayList<EventCalendar> eventList) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventCalendarListCallback) getApiCallback()).onEventCalendarList(eventList);
                                }
                            }
                        });
                    }
                };

                // Only the time range filters the calendar list; there is no paging by lastId or
                // limit here.
                final EventCalendarListRequest request = new EventCalendarListRequest(timeFrom,timeTo,
                        httpCallback);
                // The calendar list belongs to the current user, so it is always sent with
                // authorization.
                DataModel.get(mContext).getApiManager()
                        .getHttpRequestManager().executeRequestWithAuth(request);

            }
        };

        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);

    }

    /**
     * Получаем событие с заданным id
     *
     * @param eventId  - id события
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void getEvent(final int eventId, ApiEventDetailCallback callback) {

        Runnable runnable = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();

            @Override
            public void run() {

                // Event details are always requested with authorization, and the context is handed
                // to the request too.
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new EventDetailRequest(eventId, mContext, new HttpEventDetailCallback() {
                    @Override
                    public void onFailure(final int error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventDetailCallback) getApiCallback()).onError(new Error(error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {
                        // The HTTP cache is cleared before the error is posted, so it is already
                        // empty when the callback runs and possibly retries.
                        DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventDetailCallback) getApiCallback()).onError(error);
                                }
                            }
                        });

                    }

                    @Override
                    public void onEventDetail(final Event event) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventDetailCallback) getApiCallback()).onEventDetail(event);
                                }
                            }
                        });
                    }
                }));
            }
        };

        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }

    /**
     * Добавление события в календарь текущего мероприятия
     *
     * @param eventId  - id события
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void addToCalendar(final int eventId, ApiEventAddToCalendarCallback callback) {

        Runnable runnable = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();

            @Override
            public void run() {

                // The cache is cleared before the change is sent and again after success. Lists
                // read afterwards therefore come from the server and reflect the new calendar
                // state.
                DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                // This overload passes -1 as the date to the request; the other overload passes
                // the caller's date.
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new EventAddToCalendarRequest(eventId, -1, new HttpEventAddToCalendarCallback() {
                    @Override
                    public void onFailure(int error) {

                        // Only code 1 marks the app offline and broadcasts that status. Whatever
                        // the code, the callback below receives an Error with code 1 and the fixed
                        // "Нет сети!" message, not the original code.
                        if (error == ConstantNetwork.ERROR_CODE_OFFLINE) {
                            DataModel.get(mContext).setIsShowOffline(true);
                            OfflineStatusBroadcastSender.sendTaskOfflineStatus(mContext, true);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {

                                    ArrayList<String> listError = new ArrayList<>();
                                    listError.add("Нет сети!");

                                    ((ApiEventAddToCalendarCallback) getApiCallback()).onErrorAddToCalendar(new Error(ConstantNetwork.ERROR_CODE_OFFLINE, listError));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {



                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // A 404 from the server is forwarded as it came. Any other server
                                // error reaches the callback as a failed add, code 1 as for a
                                // transport failure, with the server's messages.
                                if (getApiCallback() != null) {
                                    ((ApiEventAddToCalendarCallback) getApiCallback()).onErrorAddToCalendar(
                                            error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_NOT_FOUND ? error : new Error(ConstantNetwork.ERROR_CODE_OFFLINE, error.getErrors()));
                                }

                            }
                        });
                    }

                    @Override
                    public void onAddToCalendar() {

                        // The cache is cleared here as well as before the request, so a list
                        // cached between sending and answering is not reused.
                        DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getApiCallback() != null) {
                                    ((ApiEventAddToCalendarCallback) getApiCallback()).onAddToCalendarOk();
                                }
                            }
                        });


                    }

                }));
            }
        };

        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }

    /**
     * Добавление события в календарь текущего мероприятия
     *
     * @param eventId  - id события
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void addToCalendar(final int eventId, final long date,
                              ApiEventAddToCalendarCallback callback) {

        // Same flow as the overload without a date, except that the date is sent as given. It is a
        // long here, while the list methods take int timestamps.

        Runnable runnable = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();

            @Override
            public void run() {

                DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new EventAddToCalendarRequest(eventId, date, new HttpEventAddToCalendarCallback() {
                    @Override
                    public void onFailure(int error) {


                        // Offline status is raised only for code 1. The callback always gets code
                        // 1 with the fixed message, whatever code arrived.
                        if (error == ConstantNetwork.ERROR_CODE_OFFLINE) {
                            DataModel.get(mContext).setIsShowOffline(true);
                            OfflineStatusBroadcastSender.sendTaskOfflineStatus(mContext, true);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {

                                    ArrayList<String> listError = new ArrayList<>();
                                    listError.add("Нет сети!");

                                    ((ApiEventAddToCalendarCallback) getApiCallback()).onErrorAddToCalendar(new Error(ConstantNetwork.ERROR_CODE_OFFLINE, listError));

                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {


                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // As in the overload without a date, a 404 is forwarded as it
                                // came and any other server error as a failed add with code 1.
                                if (getApiCallback() != null) {
                                    ((ApiEventAddToCalendarCallback) getApiCallback()).onErrorAddToCalendar(
                                            error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_NOT_FOUND ? error : new Error(ConstantNetwork.ERROR_CODE_OFFLINE, error.getErrors()));
                                }

                            }
                        });
                    }

                    @Override
                    public void onAddToCalendar() {

                        DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getApiCallback() != null) {
                                    ((ApiEventAddToCalendarCallback) getApiCallback()).onAddToCalendarOk();
                                }
                            }
                        });


                    }

                }));
            }
        };

        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }

    /**
     * Удаление события в календарь текущего мероприятия
     *
     * @param eventId  - id события
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void removeFromCalendar(final int eventId, ApiEventRemoveFromCalendarCallback callback) {

        Runnable runnable = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();

            @Override
            public void run() {

                // The cache is cleared before and after the removal for the same reason as when
                // adding.
                DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                DataModel.get(mContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(new EventRemoveFromCalendarRequest(eventId, new HttpEventRemoveFromCalendarCallback() {
                    @Override
                    public void onFailure(int error) {


                        if (error == ConstantNetwork.ERROR_CODE_OFFLINE) {
                            DataModel.get(mContext).setIsShowOffline(true);
                            OfflineStatusBroadcastSender.sendTaskOfflineStatus(mContext, true);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {

                                    ArrayList<String> listError = new ArrayList<>();
                                    listError.add("Нет сети!");

                                    // Any transport failure reaches the caller as code 1 with the
                                    // fixed message, not as the code received.
                                    ((ApiEventRemoveFromCalendarCallback) getApiCallback()).onError(new Error(ConstantNetwork.ERROR_CODE_OFFLINE, listError));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {



                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike adding, every server error is forwarded here, and it goes
                                // through onError rather than a calendar-specific method.
                                if (getApiCallback() != null) {
                                    ((ApiEventRemoveFromCalendarCallback) getApiCallback()).onError(error);
                                }

                            }
                        });
                    }

                    @Override
                    public void onRemoveFromCalendar() {

                        DataModel.get(mContext).getApiManager().getHttpRequestManager().clearHttpCache();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventRemoveFromCalendarCallback) getApiCallback()).onRemoveFromCalendarOk();
                                }
                            }
                        });


                    }
                }));
            }
        };

        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }

    /**
     * Получаем список типов событий
     *
     * @param callback - интерфейс, на который придёт ответ от сервера.
     */
    public void getEventsTypes(ApiEventsTypesCallback callback) {

        Runnable runnable = new QueuedCall(callback) {

            final Handler uiHandler = new Handler();

            @Override
            public void run() {

                final HttpEventsTypesCallback httpCallback = new HttpEventsTypesCallback() {

                    @Override
                    public void onFailure(final int error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventsTypesCallback) getApiCallback()).onError(new Error(error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onServerError(final Error error) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventsTypesCallback) getApiCallback()).onError(error);
                                }
                            }
                        });

                    }

                    @Override
                    public void onEventsType(final ArrayList<EventType> eventTypes) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getApiCallback() != null) {
                                    ((ApiEventsTypesCallback) getApiCallback()).onEventsTypes(eventTypes);
                                }
                            }
                        });
                    }

                };
                // Event types are always requested without authorization, whatever the login
                // state.
                DataModel.get(mContext).getApiManager()
                        .getHttpRequestManager().executeRequest(new EventsTypesRequest(httpCallback));

            }
        };
        DataModel.get(mContext).getApiManager().preloadedQueue.add(runnable);
    }

}
