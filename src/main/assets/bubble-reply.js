// Run by ConversationBubbleActivity on the chat page. It keeps the port that the app posts with
// "textgs-bubble-port", and posts "sent" on it once the page's own send in this chat succeeds.
(() => {
  const chatId = '__TEXTGS_CHAT_ID__';
  const send = window.fetch.bind(window);
  let port = null;
  window.addEventListener('message', event => {
    if (event.data === 'textgs-bubble-port' && event.ports.length === 1) port = event.ports[0];
  });
  const chatOf = body => {
    if (body instanceof FormData) return String(body.get('chat_id'));
    try { return String(JSON.parse(body).chat_id); } catch (notJson) { return null; }
  };
  window.fetch = async (input, init = {}) => {
    const response = await send(input, init);
    const url = new URL(input instanceof Request ? input.url : input, location.href);
    if (port && response.ok && String(init.method).toUpperCase() === 'POST'
        && url.pathname === '/api/chat/send-message' && chatOf(init.body) === chatId) {
      port.postMessage('sent');
    }
    return response;
  };
})();
